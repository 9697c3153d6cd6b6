/*
 * Downloads a URL into a file in a destination directory and ends the task with that file or with
 * an RsError. doStart and doRetry both go through startDownload. startDownload builds an
 * AndroidNetworking request that writes to a ".download" temporary file and keeps it in
 * activeDownload. DownloadCallback then renames the temporary file to its final name and calls
 * done(), or turns the network error into an RsError. doFinish tears down any request still held
 * in activeDownload.
 */
package app.config

import android.net.Uri
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import app.bridge.Analytics
import log.Log2
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.file.FileEntry
import rs.lib.mp.task.TaskEvent
import java.io.File
import kotlin.math.roundToInt

class DownloadTask(url: String, destinationPath: String) : DownloadTask2(url, destinationPath) {
    /**
     * Request in flight. startDownload sets it, and doFinish or a failing callback clears it, so
     * doFinish returns at once when it is null.
     */
    private var activeDownload: ANRequest? = null

    override fun doFinish(e: TaskEvent) {
        val dl = activeDownload ?: return
        // Detach the progress listener before stopping the download
        dl.setDownloadProgressListener(null)
        dl.cancel(true)
        dl.destroy()
        activeDownload = null
    }

    override fun doRetry(manual: Boolean) {
        // The previous attempt's error is cleared before the new request starts, so the retry
        // begins without it.
        error = null
        startDownload(manual)
    }

    override fun doStart() {
        startDownload(manual)
    }

    private fun startDownload(manual: Boolean) {
        // With access locked the task fails straight away, before any directory is made or request
        // is queued.
        if (InternetAccessLocked.locked) {
            val e = RsError("internetAccessLocked", Strings.translate("Update error"))
            e.details = "InternetLock activated"
            errorFinish(e)
            return
        }

        val dir = File(destinationPath)
        dir.mkdirs()

        val uri = Uri.parse(url)
        // The file name is the URL's last path segment, e.g. ".../maps/area.zip" gives area.zip; a
        // URL with no path segment makes checkNotNull throw.
        val fileName = checkNotNull(uri.lastPathSegment)
        val destFile = File(dir, fileName)
        // The file is downloaded under a temporary name and renamed when complete
        val tmpFile = File(dir, destFile.name + ".download")
        // A leftover partial file from an earlier attempt is removed so the new download starts
        // from nothing.
        if (tmpFile.exists()) {
            tmpFile.delete()
        }

        val analyticsParams = HashMap<String, String>()
        analyticsParams["name"] = destFile.name
        Analytics.logEvent("download_file", analyticsParams)
        Log2.log("download_file, path=${destFile.path}")

        DownloadThrottle.enqueue(url, constructionStack, name, manual)

        val builder = AndroidNetworking.download(url, tmpFile.parent, tmpFile.name)
            .setTag(url)
            .setOkHttpClient(HttpClientHolder.client)
            .doNotCacheResponse()
            .setPriority(Priority.MEDIUM)
        // When manual is true the request carries a "manual: true" header, and the same flag was
        // passed to DownloadThrottle above.
        if (manual) {
            builder.addHeaders("manual", "true")
        }
        val dl = builder.build()

        activeDownload = dl
        dl.setDownloadProgressListener { bytesDownloaded, totalBytes ->
            if (totalBytes <= 0L || this.isFinished) return@setDownloadProgressListener
            val percentDone = (bytesDownloaded * 100f / totalBytes).roundToInt()
            this.progress(percentDone.toFloat(), 100)
        }
        dl.startDownload(DownloadCallback(dl, this, tmpFile, destFile))
    }

    private class DownloadCallback(
        private val download: ANRequest,
        private val task: DownloadTask,
        private val tmpFile: File,
        private val destFile: File
    ) : DownloadListener {

        override fun onDownloadComplete() {
            download.setDownloadProgressListener(null)
            Log2.log("onDownloadComplete(), uri=${task.url}")
            // A cancelled task is left alone, with no rename and no result.
            if (task.isCancelled) return

            val renamed = tmpFile.renameTo(destFile)
            // resultFile points at destFile whether or not the rename worked, but only a
            // successful rename leads to done().
            task.resultFile = FileEntry(destFile.absolutePath)
            if (renamed) {
                task.verifyResultAndFinish()
            } else {
                Log2.log("downloadFile: ERROR renaming ${tmpFile.absolutePath} to ${destFile.absolutePath}")
                task.activeDownload = null
                task.errorFinish(
                    RsError("error", Strings.translate("Error"), "Error saving download file")
                )
            }
        }

        override fun onError(error: ANError) {
            download.setDownloadProgressListener(null)
            Log2.log("onDownloadError(), error=$error, uri=${task.url}")
            // Only an errorDetail of "connectionError" maps to type "noConnection"; every other
            // failure becomes "loadError", with the ANError kept as cause.
            val isConnectionError = "connectionError" == error.errorDetail
            val message =
                if (isConnectionError) Strings.translate("No connection") else Strings.translate("Network error")
            val type = if (isConnectionError) "noConnection" else "loadError"
            val e = RsError(type, message, cause = error)
            e.details = "url=${task.url}"
            task.activeDownload = null
            task.errorFinish(e)
        }
    }

    private fun verifyResultAndFinish() {
        // Reached only right after resultFile was set on a successful rename; it logs whether the
        // file exists and then completes the task.
        val result = checkNotNull(resultFile)
        Log2.log("Download success, file path=${result.path}, exists=${result.exists()}")
        done()
    }
}
