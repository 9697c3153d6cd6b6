/*
 * doRun picks a reader from the url prefix. Content urls and document urls that are not
 * directories go through UriFileIo, while assets urls and directory urls go through PathFileIo. It
 * then parses the text into a sealed manifest. Each failure ends through errorFinish with result
 * left null, and an unknown scheme fails before any read.
 */
package yo.lib.mp.model.landscape

import core.Clock
import rs.lib.mp.RsError
import rs.lib.mp.file.FileEntry
import rs.lib.mp.file.PathFileIo
import rs.lib.mp.file.UriFileIo
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.AsyncTask
import i18n.Strings

/**
 * Loads the manifest from a directory given as a file, document, content or "assets://" url.
 * The manifest file name "landscape.ywlj" is appended to the url.
 * On success the new LandscapeManifest instance is available via the "result" property.
 */
class LandscapeManifestDiskLoadTask(val url: String) : AsyncTask(Clock.getTaskThread()) {
    var result: LandscapeManifest? = null
        private set



    override fun doRun() {
        var isDocument = url.startsWith("file://") || url.startsWith("document://")
        var isContent = url.startsWith("content://")
        var isAssets = url.startsWith("assets://")
        var json: String? = null
        if (isContent) {
            val r = UriFileIo.readFromUri(url, "landscape.ywlj")
            r.error?.let { errorFinish(it); return }
            json = r.path
        } else if (isAssets) {
            json = PathFileIo.readText(url + "/landscape.ywlj")
        } else if (isDocument) {
            val dir = FileEntry(url)
            // When the directory has no manifest file, json stays null and the task ends with the
            // generic localized error below.
            if (dir.isDirectory()) {
                val file = FileEntry(url, "landscape.ywlj")
                if (file.exists()) {
                    json = PathFileIo.readText(file.path)
                }
            } else {
                val r = UriFileIo.readFromEntry(dir, "landscape.ywlj")
                r.error?.let { errorFinish(it); return }
                json = r.path
            }
        } else {
            errorFinish(RsError("error", """
                 Unexpected scheme
                 url: "$url"
                 """.trimIndent()))
            return
        }
        // Reached when a directory holds no manifest file, or when a reader returned null text
        // without reporting an error.
        if (json == null) {
            errorFinish(RsError("error", Strings.get("Error")))
            return
        }
        result = loadJson(json)
        // A non-null result means the text parsed as a JSON object; exceptions thrown by readJson
        // are not caught here.
        if (result == null) {
            errorFinish(RsError("error", "Manifest JSON error"))
        }
    }

    /**
     * Returns null only when the text is not a JSON object; otherwise returns a manifest sealed
     * right after it is read.
     */
    private fun loadJson(data: String): LandscapeManifest? {
        val response = JsonUtils.parseObjectOrNull(data) ?: return null
        val manifest = LandscapeManifest()
        manifest.readJson(response)
        manifest.seal()
        return manifest
    }
}
