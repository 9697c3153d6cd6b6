/*
 * Reads a manifest from a stream; when the text is not a JSON object, it returns an unsealed
 * manifest with only the placeholder view instead of null.
 */
package yo.lib.mp.model.landscape

import java.io.InputStream
import rs.lib.mp.file.FileIo
import rs.lib.mp.json.JsonUtils

object LandscapeManifestIo {
    @JvmStatic
    fun loadJson(stream: InputStream): LandscapeManifest {
        val data = FileIo.readText(stream)
        val json = JsonUtils.parseObjectOrNull(data)
        val manifest = LandscapeManifest()
        if (json != null) {
            manifest.readJson(json)
            manifest.seal()
        }
        return manifest
    }
}
