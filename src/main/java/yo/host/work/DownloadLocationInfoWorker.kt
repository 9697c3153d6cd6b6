/*
 * Downloads location information for one resolved location id in the background, after the host
 * app has finished loading. startWork stores a Completer and waits for host loading. onHostReady
 * then builds a LocationInfoDownloadTask and keeps it in currentTask so onStopped can cancel it. A
 * finish listener hands the finished task to onTaskFinished, which waits for the host's
 * onWorkReady before resolving the completer. The companion object enqueues one unique job per
 * resolved id.
 */
package yo.host.work

import app.host.startup.AppContext
import core.Clock
import core.Logger
import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

class DownloadLocationInfoWorker(appContext: Context, private val workerParams: WorkerParameters)
    : ListenableWorker(appContext, workerParams) {
    /**
     * Set in startWork and resolved once in onTaskFinished; accessing it before startWork throws
     * because it is lateinit.
     */
    lateinit var completer: Completer<Result>

    /**
     * Only onStopped reads this, to cancel a running download, and it then resets the field to
     * null.
     */
    var currentTask: Task2? = null

    /**
     * The log tag here names the geo worker, so log lines from this worker also carry that name at
     * startup.
     */
    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture {
            Logger.log("DownloadGeoLocationInfoWorker.startWork()")
            completer = it
            AppContext.getInstance().startLoading {
                onHostReady()
            }
        }
    }

    fun onHostReady() {
        val inputData = workerParams.inputData
        // Both keys are required, and a missing one throws inside the host-ready callback instead
        // of producing a failure result.
        val resolvedId = inputData.getString(KEY_RESOLVED_ID) ?: throw IllegalStateException("Required value was null.")
        val clientItem = inputData.getString(KEY_CLIENT_ITEM) ?: throw IllegalStateException("clientItem missing")

        val request = ServerLocationInfoRequest(resolvedId)
        request.isBackground = !AppContext.getInstance().hasActiveActivities()
        // The client item gets a "_w" suffix, so for example "abc" is sent as "abc_w".
        request.clientItem = "${clientItem}_w"
        val task = LocationInfoDownloadTask(request)
        currentTask = task

        task.name += ", from DownloadLocationInfoWorker"
        task.onFinishSignal.add(object: EventListener<Event> {
            override fun onEvent(event: Event) {
                onLocationInfoFinished(event)
            }

            private fun onLocationInfoFinished(event: Event) {
                Logger.log("DownloadLocationInfoWorker.onFinish(), request=${task.request}")
                val error = task.error
                if (error != null) Logger.log("error=$error")
                // The listener detaches itself so that a second finish signal cannot resolve the
                // completer twice.
                task.onFinishSignal.remove(this)
                // A cancelled task returns here, before onTaskFinished, so the completer is not
                // set on this path.
                if (task.isCancelled) return
                onTaskFinished(task)
            }
        })

        Logger.log("DownloadLocationInfoWorker.onHostReady(), before task.start(), request=${task.request}")
        task.start()
    }

    /**
     * After onWorkReady fires, a task error gives failure and otherwise the result is success.
     */
    private fun onTaskFinished(task: Task2) {
        Logger.log("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        AppContext.getInstance().onWorkReady {
            Logger.log("DownloadLocationInfoWorker, Host.onWorkFinished()")
            if (task.isCancelled) completer.setCancelled()
            else if (task.error != null) completer.set(Result.failure())
            else {
                Logger.log("DownloadLocationInfoWorker, finish, success")
                completer.set(Result.success())
            }
        }
    }

    /**
     * The cancel is posted through Clock; a task that has already finished is only dropped.
     */
    override fun onStopped() {
        Logger.log("DownloadLocationInfoWorker.onStopped()")
        Clock.get().post {
            val currentTask = this.currentTask
            if (currentTask != null){
                if (currentTask.isRunning) currentTask.cancel()
                this.currentTask = null
            }
        }
    }

    companion object {
        private const val KEY_RESOLVED_ID = "resolvedId"
        private const val KEY_CLIENT_ITEM = "clientItem"
        /**
         * Lets Java callers use this as a static method on the class.
         */
        @JvmStatic
        fun enqueueDownload(resolvedId: kotlin.String, clientItemName: kotlin.String) {
            Logger.log("download(), resolvedId=$resolvedId")
            val workManager: WorkManager = WorkManager.getInstance(AppContext.getInstance().context)
            val inputData = Data.Builder()
                    .putString(KEY_RESOLVED_ID, resolvedId)
                    .putString(KEY_CLIENT_ITEM, clientItemName)
                    .build()

            // Create a Constraints object that defines when the task should run
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            // ...then create a OneTimeWorkRequest that uses those constraints
            val downloadInfo = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java)
                    .setInputData(inputData)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000L, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build()
            // The resolved id doubles as the unique work name
            workManager.enqueueUniqueWork(resolvedId, ExistingWorkPolicy.KEEP, downloadInfo)
        }
    }
}
