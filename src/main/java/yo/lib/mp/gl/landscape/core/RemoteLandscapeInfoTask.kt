/*
 * Task for a remote landscape that downloads the landscape's landscape.ywlj manifest. If the
 * manifest's version is newer than the one in the cached LandscapeInfo, it marks that info for
 * redownload and applies it.
 */
package yo.lib.mp.gl.landscape.core

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import app.bridge.ErrorReporter

class RemoteLandscapeInfoTask(private val landscapeId: String) : TaskBase() {
    private class ManifestLoadCallback(private val download: JsonDownloadTask, private val task: RemoteLandscapeInfoTask) : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            // A failed download leaves the cached info untouched.
            if (!download.isSuccess) return
            task.checkManifestVersion(download.json as JsonObject)
        }
    }

    private fun loadManifest() {
        var shortId = LandscapeServer.parseShortId(landscapeId)
        val url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val task = JsonDownloadTask(url, false)
        task.onFinishCallback = ManifestLoadCallback(task, this)
        add(task, false, "successive")
    }

    private fun checkManifestVersion(json: JsonObject) {
        // A missing version counts as 1. E.g. cached 2 against downloaded 3 sets
        // isRedownloadPending, while an equal or lower version changes nothing.
        var version = JsonUtils.getInt(json, "version", 1)
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        if (info.manifest.version < version) {
            info.isRedownloadPending = true
            info.apply()
        }
    }

    override fun doInit() {
        super.doInit()
        // Non-remote ids are rejected, and the id is logged to the error reporter before the
        // exception is thrown.
        if (!LandscapeInfo.isRemote(landscapeId)) {
            ErrorReporter.Debug.log("landscapeId", landscapeId)
            throw IllegalStateException("Only remote landscapes expected")
        }
        loadManifest()
    }
}
