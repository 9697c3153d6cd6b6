package loader

import android.net.Uri
import files.AndroidFileAccess
import rs.lib.mp.file.UriFileIo
import rs.lib.mp.json.JsonUtils
import java.io.IOException
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * The info of a landscape file (.yla, a zip) behind a content uri, with the manifest it holds; its
 * id is the uri.
 */
class LandscapeInfoLoader {
    /** Null when the file can't be read or holds no usable manifest. */
    fun load(fileAccess: AndroidFileAccess, uri: Uri): LandscapeInfo? {
        val json = try {
            UriFileIo.readFromZipStream(fileAccess.openInputStream(uri), "landscape.ywlj").path
        } catch (e: IOException) {
            null
        } ?: return null
        val manifestJo = JsonUtils.parseObjectOrNull(json) ?: return null
        val manifest = LandscapeManifest()
        manifest.readJson(manifestJo)
        manifest.seal()
        val info = LandscapeInfo(uri.toString())
        info.manifest = manifest
        return if (info.hasManifest) info else null
    }
}
