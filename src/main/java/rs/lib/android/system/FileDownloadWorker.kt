/*
 * Runs one file download under WorkManager: createRequest packs url and directory into input data,
 * startWork hands back a future, runDownload starts a FileDownloadTask, and its finish callback
 * completes that future. The task is kept on the worker so onStopped can cancel it through the
 * main thread.
 */
package rs.lib.android.system

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import core.AppContext
import log.Log2
import java.io.File
import java.util.concurrent.TimeUnit
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.FileEntry
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * WorkManager worker that downloads a single file.
 */
class FileDownloadWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    private lateinit var downloadTask: FileDownloadTask

    /**
     * Maps the task's outcome onto the future: cancellation cancels it, an error gives
     * Result.failure, which WorkManager does not retry, and anything else gives Result.success.
     */
    class DownloadCallback(private val worker: FileDownloadWorker, private val completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = worker.downloadTask
            if (task.isCancelled) {
                completer.setCancelled()
                return
            }
            if (task.error != null) {
                completer.set(ListenableWorker.Result.failure())
            } else {
                completer.set(ListenableWorker.Result.success())
            }
        }
    }

    override fun onStopped() {
        val url = inputData.getString("url")
        Log2.log("FileDownloadWorker.onStopped(), future, url=$url")
        // Cancellation is posted to the main thread instead of being done here.
        AppContext.Threads.main().post { cancelIfRunning(this) }
    }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        val inputData = inputData
        val url = inputData.getString("url")
        Log2.log("FileDownloadWorker.startWork(), url=$url")
        // The future stays pending until DownloadCallback sets it.
        return CallbackToFutureAdapter.getFuture<ListenableWorker.Result> {
              completer -> runDownload(this, completer)
        }
    }


    companion object {
        private fun cancelIfRunning(worker: FileDownloadWorker) {
            // onStopped can arrive before runDownload has assigned downloadTask, and reading the
            // lateinit field unguarded would then throw.
            if (worker::downloadTask.isInitialized) {
                val downloadTask = worker.downloadTask
                if (downloadTask.isRunning) {
                    downloadTask.cancel()
                }
            }
        }

        private fun runDownload(worker: FileDownloadWorker, completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Any {
            val inputData = worker.inputData
            // Both keys must match those written by createRequest; a missing one throws before any
            // task exists.
            val url = inputData.getString("url") ?: throw IllegalArgumentException("URL is null")
            Log2.log("FileDownloadWorker.startWork(), future, url=$url")
            val dirPath = inputData.getString("dirPath") ?: throw IllegalArgumentException("DIR_PATH is null")
            val dir = FileEntry(dirPath)
            val task = FileDownloadTask(url, dir)
            // Stored before start so a stop request can reach the task, and the callback is
            // attached before start so it is in place when the task finishes.
            worker.downloadTask = task
            task.onFinishCallback = DownloadCallback(worker, completer)
            task.start()
            // The returned string only serves as the future's debug tag.
            return "File download"
        }

        /**
         * Returns the builder rather than a built request, so callers can add settings before
         * build().
         */
        fun createRequest(url: String, dir: File): OneTimeWorkRequest.Builder {
            val inputData: Data = Data.Builder().putString("url", url).putString("dirPath", dir.absolutePath).build()
            // Work waits for a connected network; the linear one-hour backoff applies only to
            // retries, which DownloadCallback never requests.
            val constraints: Constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request: OneTimeWorkRequest.Builder = OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)

            return request
        }
    }
}
