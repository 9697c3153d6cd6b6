/*
 * Temperature leap variant of the weather update worker. It refreshes weather for the leap
 * controller's home location whenever that controller allows a check. onWorkFinished leaves retry
 * and success alone and asks the controller to schedule the next check in every other case.
 */
package yo.notification.temperatureleap

import app.host.startup.AppContext
import core.Logger

import app.notification.leap.TemperatureLeapNotificationController
import android.content.Context
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import yo.notification.AbstractWeatherUpdateWorker

class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    AbstractWeatherUpdateWorker(logTag, appContext, workerParams) {

    private val leapController: TemperatureLeapNotificationController

    override fun onWorkFinished(future: ListenableFuture<*>) {
        val readyState: Result?
        val isCancelled = future.isCancelled()
        // Cancellation, including a refused check, leaves the state null, which falls through to
        // scheduleNextCheck; the rain worker, by contrast, stops on null.
        if (isCancelled) {
            readyState = null
        } else {
            readyState = future.get() as Result?
        }
        Logger.info(logTag, "onFinished: cancelled=" + isCancelled + ", result=" + readyState)

        when (readyState) {
            Result.retry() -> return
            Result.success() -> return
        }

        this.leapController.scheduleNextCheck()
    }

    override fun doOnStartWork() {
        Logger.debug(logTag, "doOnStartWork")
        this.setLocation(this.leapController.getHomeLocation())
    }

    override fun shouldCheckWeather(): Boolean {
        return this.leapController.isLeapCheckAllowed()
    }

    init {
        this.leapController = AppContext.getInstance().temperatureChecker
    }

    companion object {
        /**
         * Kept in the companion so the constructor can pass it to the base class before instance
         * fields exist.
         */
        private val logTag = "TemperatureLeapCheckWeatherUpdateWorker"
    }

}
