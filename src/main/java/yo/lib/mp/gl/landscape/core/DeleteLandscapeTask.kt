/*
 * Removes a landscape's cached download directory on the clock's worker thread. The id is reduced
 * to its short form, turned into a cache path and deleted recursively, and a failed delete is
 * reported as a debug error instead of thrown.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.file.FileEntry
import rs.lib.mp.file.FileUtils
import rs.lib.mp.task.AsyncTask
import rs.lib.mp.task.TaskEvent
import core.Clock
import app.bridge.ErrorReporter
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Deletes the landscape from the local cache.
 */
class DeleteLandscapeTask(
    /**
     * Landscape id we are going to delete.
     */
    private val landscapeId: String,
) : AsyncTask(Clock.getWorkerThread()) {

    override fun doRun() {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val downloadDir = FileEntry(LandscapeServer.resolveCachePath(shortId))
        if (!FileUtils.deleteRecursive(downloadDir.file)) {
            val debug = ErrorReporter.Debug
            // The directory path is attached as an extra before reporting, so the error record
            // shows which directory failed to delete.
            debug.setExtra("downloadDir", downloadDir.path)
            debug.reportError(IllegalStateException("landscape delete failed"))
        }
    }

    override fun doFinish(e: TaskEvent) {}
}
