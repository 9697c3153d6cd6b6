/*
 * Rain-notification variant of the weather update worker that gates the shared weather refresh on
 * the rain controller's settings. It also keeps the controller's check-running flag in step with
 * the work. doOnStartWork marks the check as running and picks the controller's location, and
 * shouldCheckWeather defers to isCheckAllowed. onWorkFinished clears the flag unless a retry is
 * pending, and reschedules after a failure. The companion queues or cancels the rain check from
 * outside the worker.
 */
package yo.notification.rain

import app.host.startup.AppContext
import core.DebugFlags
import core.Logger
import notification.NotificationOptions
import app.rain.RainNotificationController
import util.Check
import androidx.work.WorkManager
import android.content.Context
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.notification.AbstractWeatherUpdateWorker

class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    AbstractWeatherUpdateWorker("RainCheckWeatherUpdateWorker", appContext, workerParams) {

    private val rainController: RainNotificationController
    private var remoteConfig: YoRemoteConfig = YoModel.remoteConfig

    init {
        this.rainController = AppContext.getInstance().weatherUpdater
    }

    /**
     * Passes only when rain notifications are on outside debug builds, a check is due today or
     * forced, it is not silence hours, and remote config allows weather requests. For example,
     * enabled and forced but inside silence hours gives false.
     */
    private fun isCheckAllowed(): Boolean {
        val enabled = NotificationOptions.rainOptions.isEnabled && !DebugFlags.isDebug
        Check.isTrue(enabled, "Ouch!")
        // A forced check counts as due even when today's check is not.
        val checkTimeForToday = this.rainController.isCheckDueToday || this.rainController.isForceCheck
        if (enabled && checkTimeForToday) {
            val isSilenceHours = this.rainController.isSilenceHours
            if (isSilenceHours) {
                Logger.info(
                    "RainCheckWeatherUpdateWorker", "checkWeather: isSilenceTime=" +
                            isSilenceHours + ". Cancelling ..."
                )
                return false
            }
            // This is a remote config switch: false logs the reason and cancels, while true lets
            // loading go ahead.
            val weatherRequestsAllowed = this.remoteConfig.getBoolean("rain_notification_checks_weather")
            if (!weatherRequestsAllowed) {
                Logger.info(
                    "RainCheckWeatherUpdateWorker",
                    "checkWeather: weatherRequestsAllowed=false. Cancelling ..."
                )
            }
            return weatherRequestsAllowed
        } else {
            Logger.info(
                "RainCheckWeatherUpdateWorker", "checkWeather: enabled=" +
                        enabled + ", isTimeForCheck=" +
                        checkTimeForToday + ". Cancelling ...")
        }

        return false
    }

    override fun onWorkFinished(future: ListenableFuture<*>) {
        val readyState: Result?
        val isCancelled = future.isCancelled()
        if (isCancelled) {
            readyState = null
        } else {
            readyState = future.get() as Result?
        }
        Logger.info("RainCheckWeatherUpdateWorker", "onFinished: cancelled=" + isCancelled + ", result=" + readyState)
        // The flag stays true only when the result is retry, so the check counts as running only
        // while WorkManager will run it again.
        this.rainController.setCheckRunning(readyState == Result.retry())


        // Retry and cancellation end here; success falls through and triggers nothing further.
        when (readyState) {
            Result.retry() -> return
            null -> return
        }

        // A failure hands rescheduling back to the controller.
        if (Result.failure() == readyState) {
            this.rainController.scheduleIfEnabled()
        }
    }

    override fun doOnStartWork() {
        Logger.debug("RainCheckWeatherUpdateWorker", "doOnStartWork")
        this.rainController.setCheckRunning(true)
        this.setLocation(this.rainController.getLocation())
    }

    override fun shouldCheckWeather(): Boolean {
        return this.isCheckAllowed()
    }

    companion object {
        /**
         * Used at start instead of starting the controller in process when workers are on: queues
         * the rain check ("rain_check") through the controller, or cancels it when rain
         * notifications are off.
         */
        @JvmStatic
        fun schedule(context: Context) {
            // When rain notifications are off, any queued rain check is cancelled instead of
            // enqueuing a new one.
            if (!NotificationOptions.rainOptions.isEnabled) {
                cancelWork(context)
                return
            }
            Logger.info("RainCheckWeatherUpdateWorker", "schedule")
            AppContext.getInstance().weatherUpdater.enqueueRainCheck(0L, "schedule")
        }

        @JvmStatic
        fun cancelRainCheck(context: Context) {
            WeatherUpdateWorker.cancelWork(context)
        }

        fun cancelWork(context: Context) {
            Logger.info("RainCheckWeatherUpdateWorker", "cancel")
            val instance = WorkManager.getInstance(context)
            instance.cancelUniqueWork("rain_check")
        }
    }

}
