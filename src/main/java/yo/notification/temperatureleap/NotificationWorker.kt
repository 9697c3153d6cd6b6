/*
 * Worker that runs the temperature leap check on the app's work checker and reports success when
 * the check returns. startWork builds a future whose resolver posts a callback. That callback
 * stores the completer, optionally shows a debug toast, and calls completeWork, which performs the
 * check and then sets the result.
 */
package yo.notification.temperatureleap

import app.host.startup.AppContext
import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.bridge.BuildFlags
import app.bridge.Callback2
import core.Logger
import yo.host.worker.MainThreadExecutor

class NotificationWorker(appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
    /**
     * Assigned inside the posted callback, just before completeWork reads it.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>

    private fun completeWork() {
        AppContext.getInstance().temperatureChecker.performTemperatureLeapCheck()
        // Success is set after the check call returns; this worker sets no retry or failure
        // result.
        this.myCompleter.set(Result.success())
    }

    override fun startWork(): ListenableFuture<Result> {
        Logger.info("temperatureleap.NotificationWorker", "startWork")
        val worker = this
        val future = CallbackToFutureAdapter.getFuture<Result> { completer ->
            scheduleWork(worker, completer)
        }
        future.addListener({ }, MainThreadExecutor.getInstance())
        return future
    }

    private fun scheduleWork(worker: NotificationWorker, completer: CallbackToFutureAdapter.Completer<Result>) =
        AppContext.getInstance().workChecker.post(
            Callback2 {
                worker.myCompleter = completer
                if (BuildFlags.showTemperatureToast) {
                    Toast.makeText(worker.applicationContext, "Tomorrow temperature check ...", Toast.LENGTH_LONG).show()
                }
                worker.completeWork()
            }
        )
}
