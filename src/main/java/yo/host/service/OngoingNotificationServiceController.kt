/*
 * Decides whether the ongoing-notification foreground service should run, and starts or stops it
 * to match. Every lifecycle hook funnels into updateServiceState with a reason string. That method
 * computes the wanted state and returns early when it equals the cached running flag. Otherwise it
 * starts the service, or stops it below Oreo, and then fires events. On Android 12+, a refused
 * background start from boot may schedule a retry alarm through
 * OngoingNotificationServiceReceiver, and every refused background start leaves running false.
 */
package yo.host.service

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat

import core.AppContext.AppAssets as Assets
import app.bridge.ErrorReporter
import log.Log2
import app.device.DeviceUtils
import app.host.startup.AppContext

import notification.NotificationOptions

import app.forecast2.OngoingNotificationController

import rs.lib.mp.event.Signal

import system.AppHolder
import app.bridge.BuildFlags
import core.Logger

import yo.lib.mp.model.YoModel

class OngoingNotificationServiceController : OngoingNotificationController() {
    /**
     * Cached last decision, compared with each fresh decision so that calls with the same outcome
     * do nothing.
     */
    private var running = false
    val events = Signal()

    private fun canStartService(): Boolean {
        // Uses the service's own static flag, separate from the running field, to avoid a second
        // start while the service is already up.
        if (!OngoingNotificationService.isRunning) {
            return true
        }

        Logger.info(TAG, "OngoingNotificationService is already running")
        return false
    }

    private fun startServiceSafely(context: Context, intent: Intent) {
        if (!canStartService()) {
            return
        }
        ContextCompat.startForegroundService(context, intent)
    }

    override fun onActivity() {
        updateServiceState(true, "activity")
    }

    override fun start() {
        updateServiceState(true, "start")
    }

    override fun update() {
        updateServiceState(true, "update")
    }

    /**
     * True from the moment a start is requested, not from when the service confirms it has
     * started.
     */
    fun isStarting(): Boolean {
        return running
    }

    fun onBoot() {
        updateServiceState(true, "boot")
    }

    fun onHostStop() {
        updateServiceState(false, "host")
    }

    fun onOptionsChanged() {
        updateForOptions()
    }

    fun updateForOptions() {
        updateServiceState(true, "options")
    }

    fun onPermissionGranted() {
        updateServiceState(true, "permission")
    }

    fun onAlarm() {
        Log2.debug(TAG, "onStartServiceAlarm")
        updateServiceState(true, "alarm")
    }

    fun updateServiceState(allowBackground: Boolean, reason: String) {
        // Wanted state needs all of these: not a test build; the ongoing option enabled, or
        // options not loaded yet; no AppHolder tag; and notifications allowed on the device.
        var isStarting = !BuildFlags.isTestBuild && (!YoModel.options.isLoaded() || NotificationOptions.isOngoingNotificationEnabled) && AppHolder.tag == null
                && DeviceUtils.isNotificationsEnabled(Assets.context);
        // Before Lollipop, the service also needs loaded options with temperature notifications
        // on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            isStarting = isStarting && YoModel.options.isLoaded() && NotificationOptions.temperatureOptions.isEnabled
        }

        if (running == isStarting) {
            return
        }

        if (isStarting && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Logger.info(TAG, "updateServiceState: staring in foreground ${allowBackground}")
        }

        // On Android 12+, a start with allowBackground false is skipped and running stays
        // unchanged, so a later call can still start it. Within this class, only onHostStop passes
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !allowBackground && isStarting) {
            return
        }

        Logger.info(TAG, "updateServiceState: reason=$reason, isStarting=$isStarting, optionsLoaded=${YoModel.options.isLoaded()}")
        running = isStarting
        val context: Context = AppContext.getInstance().context
        val intent = Intent(context, OngoingNotificationService::class.java)
        if (running) {
            Logger.info(TAG, "starting service")
            // Only boot and alarm count as background starts, which Android 12+ may refuse with an
            // exception.
            val isBackgroundStart = reason == "boot" || reason == "alarm"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isBackgroundStart) {
                try {
                    startServiceSafely(context, intent)
                    if (reason == "alarm") {
                        ErrorReporter.Debug.report(RuntimeException("Successfully started service from alarm"))
                    }
                }
                catch (e: IllegalStateException) {
                    Log2.exception(e)
                    // An alarm-triggered failure is only reported, so it never schedules another
                    // alarm. A refused boot start schedules one retry alarm.
                    if (reason == "alarm") {
                        ErrorReporter.Debug.report(RuntimeException("Problem starting service from alarm"))
                    }
                    else {
                        ErrorReporter.Debug.report(e)
                        if (e is ForegroundServiceStartNotAllowedException) {
                            OngoingNotificationServiceReceiver.scheduleAlarm(context)
                        }
                    }
                    // Reset so the next call sees a mismatch and tries the start again.
                    running = false
                    return
                }
            }
            else {
                startServiceSafely(context, intent)
            }
        }
        else {
            // stopService runs only below Oreo. On newer versions the service hears the event
            // dispatch below and stops itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Logger.info(TAG, "stopping service")
                context.stopService(intent)
            }
        }

        // Reached only when running actually changed and no start attempt threw.
        events.dispatch(null)
    }

    companion object {
        private const val TAG = "OngoingNotificationServiceController"
    }
}
