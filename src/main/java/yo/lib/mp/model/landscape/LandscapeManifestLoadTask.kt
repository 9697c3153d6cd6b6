package yo.lib.mp.model.landscape

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import log.Log2
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.FileEntry
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import time.TimeUtils

/**
 * Downloads the manifest into the landscape cache directory (unless the landscape is local or a content url)
 * and then loads it from disk with LandscapeManifestDiskLoadTask.
 */
class LandscapeManifestLoadTask(val landscapeId: String) : TaskBase() {
    /**
     * Taken from the download subtask whether or not it succeeded; onManifestLoaded uses it to
     * decide whether to stamp the server version check time.
     */
    var wasDownloaded = false

    init {
        // Enables the doRetry path below.
        isUserCanRetryAfterError = true
    }

    private fun addDiskLoadTask(url: String) {
        val task = LandscapeManifestDiskLoadTask(url)
        task.onFinishSignal.add(object : EventListener<Event?> {
            override fun onEvent(value: Event?) {
                // This listener only logs a failed disk load and then returns.
                if (!task.isSuccess) {
                    Log2.log("LandscapeManifestLoadTask.onFinish, error=" + task.error)
                }
                if (!task.isSuccess) return
                // task.result is set whenever the disk load succeeds, so checkNotNull throws only
                // if that ever stops holding.
                onManifestLoaded(checkNotNull(task.result), task.url)
            }
        })
        add(task, false, "successive")
    }

    private fun afterDownload() {
        var url = composeLandscapeDirUrl()
        addDiskLoadTask(url)
    }

    private fun composeLandscapeDirUrl(): String {
        return "file://" + FileEntry(LandscapeServer.resolveCachePath(LandscapeServer.parseShortId(landscapeId))).path
    }

    private fun load(manual: Boolean) {
        if (LandscapeInfo.isLocal(landscapeId)) {
            addDiskLoadTask(landscapeId)
            return
        }
        if (LandscapeInfo.isContentUrl(landscapeId)) {
            addDiskLoadTask(landscapeId)
            return
        }
        var id = LandscapeServer.parseShortId(landscapeId)
        var downloadUrl = LandscapeServer.resolvePhotoFileUrl(id, "landscape.ywlj")
        var entry = FileEntry(LandscapeServer.resolveCachePath(id))
        val task = FileDownloadTask(downloadUrl, entry)
        task.manual = manual
        // When the download fails, afterDownload is skipped and no disk load is added.
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                wasDownloaded = task.wasDownloaded
                if (!task.isSuccess) return
                afterDownload()
            }
        }
        add(task, false, "successive")
    }

    /**
     * Content urls leave localPath unchanged; file and assets urls store the url without its
     * scheme. It throws if the default view still has no manifest after the assignment.
     */
    internal fun onManifestLoaded(manifest: LandscapeManifest, url: String) {
        var info = LandscapeInfoCollection.get(landscapeId)
        if (info == null) {
            info = LandscapeInfo(landscapeId)
            LandscapeInfoCollection.put(info)
        }
        info.manifest = manifest
        if (!info.defaultView.hasManifest) throw IllegalStateException("info.defaultView Manifest missing")
        if (url.startsWith("file://")) {
            info.localPath = url.replace("file://", "")
        } else if (url.startsWith("assets://")) {
            info.localPath = url.replace("assets://", "")
        }

        // The timestamp is refreshed only when the download subtask reports that it actually
        // fetched the file.
        if (wasDownloaded) {
            info.serverVersionCheckTimestamp = TimeUtils.now()
        }
    }

    override fun doInit() {
        super.doInit()
        load(false)
    }

    override fun doRetry(manual: Boolean) {
        // Delete the cached landscape directory before loading again
        if (!LandscapeInfo.isLocal(landscapeId)) {
            var dirPath = composeLandscapeDirUrl().substring(7)
            var dir = FileEntry(dirPath)
            if (dir.exists()) {
                dir.delete()
            }
        }
        load(manual)
    }
}
