/*
 * Worker that runs a rain check on the rain notification controller and reports success right
 * away. The check runs synchronously inside the future's resolver, so the future is already set
 * when startWork returns. The controller's running flag is cleared only after the completer has
 * been set.
 */
package yo.notification.rain

import app.host.startup.AppContext
import app.rain.RainNotificationController
import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.bridge.BuildFlags
import core.Logger

/**
 * Check for rain worker.
 *
 */
class NotificationWorker(appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
    private val rainController: RainNotificationController

    init {
        this.rainController = AppContext.getInstance().weatherUpdater
    }

    override fun startWork(): ListenableFuture<Result> {
        Logger.info("RainCheckWorker", "startWork")
        // This visible hint appears only when the build flag is on.
        if (BuildFlags.showRainToast) {
            Toast.makeText(this.applicationContext, "Rain check ...", Toast.LENGTH_LONG).show()
        }
        val worker = this
        return CallbackToFutureAdapter.getFuture<Result> { completer ->
            runRainCheck(
                worker,
                worker,
                completer
            )
        }
    }

    companion object {

        private fun runRainCheck(
            owner: NotificationWorker,
            worker: NotificationWorker,
            completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
        ): Any? {
            owner.rainController.checkForRain()
            completer.set(ListenableWorker.Result.success())
            owner.rainController.setCheckRunning(false)
            // CallbackToFutureAdapter uses the resolver's return value only as a debug tag for the
            // future.
            return worker
        }
    }
}
