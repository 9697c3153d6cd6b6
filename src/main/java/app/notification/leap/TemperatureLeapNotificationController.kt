/*
 * Runs a once-a-day check that compares tomorrow's forecast for the home location with the
 * temperature at the same time a day earlier, and posts a notification when the rounded difference
 * reaches a threshold from remote config. start registers listeners and applies the enabled
 * option. When enabled with a fixed home, scheduleNextCheck sets an alarm inside a 13:00–15:00
 * window on the home clock. onAlarm enqueues a unique WorkManager chain: a weather update, then
 * NotificationWorker. performTemperatureLeapCheck decides, notifies and stores the check time, and
 * storing that time schedules the next alarm. The started, controllerEnabled and checkInProgress
 * flags and the stored last-check time are shared by all these paths, and start must come before
 * any scheduling call.
 */
package app.notification.leap

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.format.DateUtils
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.debug.IntentFactory
import device.AlarmUtils
import app.device.NotificationChannels
import core.DebugFlags
import rs.lib.mp.event.EventListener
import app.device.getActivityPendingIntent
import app.device.getBroadcastPendingIntent
import app.host.startup.AppContext
import system.AppHolder
import app.bridge.BuildFlags
import core.Logger
import i18n.Strings
import notification.NotificationOptions
import app.bridge.Analytics
import core.Clock
import app.bridge.ErrorReporter
import app.widget.util.RemoteViewTint
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import theme.ThemePalette
import time.TimeUtils
import util.Check
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManagerDelta
import yo.lib.mp.model.options.GeneralOptions
import yo.notification.temperatureleap.CancelNotificationReceiver
import yo.notification.temperatureleap.CheckAlarmReceiver
import yo.notification.temperatureleap.NotificationWorker
import yo.notification.temperatureleap.WeatherUpdateWorker
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Controller of weather leap (temperature jump) notifications.
 * Provide silence hours and perform weather update on every new day.
 */
class TemperatureLeapNotificationController(private val context: Context) {

    /**
     * Home id seen at start. handleLocationChange only ever moves it from null to a value, and
     * stop does not clear it.
     */
    private var fixedHomeId: String? = null
    /**
     * True while an immediate check from runImmediateCheck runs. It bypasses the allowed and
     * silence rules, lowers the threshold to 1 and keeps the check time from being stored.
     */
    private var checkInProgress = false
    /**
     * Set by start and cleared by stop. scheduleNextCheck, onAlarm and isLeapCheckAllowed quietly
     * do nothing while it is false, and runImmediateCheck and enqueueCheckWork throw
     * IllegalStateException.
     */
    private var started = false
    private val locationManager = AppContext.getInstance().getModel().locationManager
    /**
     * Last option value applied by updateEnabledState, so a repeated option event with the same
     * value is ignored.
     */
    private var controllerEnabled = false
    private var isTv = false

    /**
     * One Location shared by all checks. runImmediateCheck points it at the selected location, and
     * it is pointed back at "#home" once that check ends.
     */
    private val homeLocationLazy = lazy {
        Location(locationManager, "temperatureNotification").apply {
            select("#home")
        }
    }

    private val handler = AppHolder.get().handler
    private val debugMode = DebugFlags.isDebug
    /**
     * Registered on YoModel.options in start, so any option change re-reads the enabled flag.
     */
    private val locationListener = EventListener<Any?> { updateEnabledState() }
    private val tvListener = EventListener<Boolean?> { onTvStatusChange(it) }
    private val locationManagerListener = EventListener<DeltaEvent> { onLocationManagerUpdate(it) }

    /**
     * Schedules the alarm for the next leap check.
     */
    fun scheduleNextCheck() {
        Logger.info(TAG, "scheduleNextCheck")
        reportIfTv()
        // Returns before start, so no alarm can exist before the controller has started.
        if (!started) return

        val nextAlarmTimeGmt = computeNextCheckAlarmTimeGmt()
        val intent = createCheckAlarmIntent(context)
        AlarmUtils.setAlarm(context, nextAlarmTimeGmt, intent)
        // Runs after the alarm is already set, so it can only report a bad time, not prevent it.
        validateNextCheckTimeGmt(nextAlarmTimeGmt)
    }

    fun start() {
        Logger.info(TAG, "start")
        started = true
        BuildFlags.onTvChange.add(tvListener)
        YoModel.options.onChange.add(locationListener)
        fixedHomeId = locationManager.fixedHomeId
        locationManager.onChange.add(locationManagerListener)
        // On a first run the stored time is 0 and becomes Clock.now(). isCheckedToday then sees
        // today as checked, so the first alarm normally lands in the next day's window.
        ensureLastCheckInitialized()
        // Must come after the listeners and the time setup. While controllerEnabled is still
        // false, a disabled option causes nothing here.
        updateEnabledState()
    }

    fun stop() {
        Logger.info(TAG, "stop")
        started = false
        BuildFlags.onTvChange.remove(tvListener)
        YoModel.options.onChange.remove(locationListener)
        locationManager.onChange.remove(locationManagerListener)
        // Cancels the notification, the check alarm and the unique work, but leaves fixedHomeId
        // and checkInProgress as they are.
        onControllerDisabled()
    }

    /**
     * Performs weather leap check right now for the selected location, ignoring regular check logic.
     */
    fun runImmediateCheck() {
        check(started) { "Check failed." }
        // Without the test flag the call does nothing, even though started was already checked.
        if (!DebugFlags.allowTests) {
            return
        }
        val locationId = locationManager.selectedId
        // The check then reads the weather of the location currently selected in the app instead
        // of home.
        homeLocationLazy.value.select(locationId)
        checkInProgress = true
        val workManager = WorkManager.getInstance(context)
        // enqueueCheckWork uses KEEP, so a chain still pending under WORK_NAME would otherwise
        // swallow this request.
        workManager.cancelUniqueWork(WORK_NAME)
        enqueueCheckWork()
    }

    /**
     * Normal leap check is performed if no checks has been performed before today, outside silence hours.
     */
    fun isLeapCheckAllowed(): Boolean {
        if (!started) return false
        // Placed before the enabled, home and silence tests, so an immediate check passes even
        // when the controller is disabled.
        if (checkInProgress) return true // immediate check skips the regular checks
        Check.checkTrue(controllerEnabled, "Controller disabled")
        if (!controllerEnabled) return false

        val homeLocationSet = hasHomeLocation()
        Check.checkTrue(homeLocationSet, "Home location NOT set")
        if (!homeLocationSet) return false

        if (isInSilenceHours()) {
            Logger.info(TAG, "verifyLeapCheckAllowed: not allowed during silence hours")
            return false
        }

        // Compares by day index, so a second call on the same day returns false.
        val checkedToday = isCheckedToday()
        Check.checkFalse(checkedToday, "Check already performed today")
        return !checkedToday
    }

    /**
     * First access creates the Location and selects "#home".
     */
    fun getHomeLocation() = homeLocationLazy.value

    fun onAlarm() {
        Logger.info(TAG, "onAlarm")
        reportIfTv()
        if (!started) return

        // Does not look at controllerEnabled here; isLeapCheckAllowed filters disabled states when
        // the check runs.
        enqueueCheckWork()
    }

    fun handleLocationChange(event: Event) {
        if (!hasHomeLocation()) return

        // An event that is not a DeltaEvent carrying a LocationManagerDelta throws
        // ClassCastException.
        val delta = (event as DeltaEvent).value as LocationManagerDelta
        if (!delta.home) {
            return
        }

        Logger.debug(TAG, "onLocationManagerChange: home changed")
        // Reschedules only when home first becomes fixed. Later home changes keep the old
        // fixedHomeId and leave the alarm alone.
        if (this.fixedHomeId == null && locationManager.fixedHomeId != null) {
            this.fixedHomeId = locationManager.fixedHomeId
            if (!controllerEnabled) {
                return
            }
            scheduleNextCheck()
        }
    }

    fun performTemperatureLeapCheck() {
        reportIfTv()
        val allowed = isLeapCheckAllowed()
        if (!allowed) {
            // A refused check still counts as today's check, and recordCheckTimeNow also sets the
            // next alarm.
            recordCheckTimeNow()
            return
        }

        val locationInfo = homeLocationLazy.value.info
        if (locationInfo == null) {
            if (DebugFlags.verbose) Logger.info(TAG, "Location info NOT available")
            endCheckInProgress()
            recordCheckTimeNow()
            return
        }

        val leapPoint = findTemperatureLeap()
        val timeZone = locationInfo.timeZone

        if (DebugFlags.verbose && leapPoint != null) {
            Logger.debug(TAG,
                "performTemperatureLeapCheck: found leap at " + TimeUtils.formatTime(TimeUtils.gmtToLocal(leapPoint.startTime, timeZone)) +
                        " temp = " + leapPoint.minTemp + ", today at " + TimeUtils.formatTime(TimeUtils.gmtToLocal(leapPoint.endTime, timeZone)) +
                        " temp = " + leapPoint.maxTemp + ", "
            )
        }

        // Remote config returns a Long, which is cut down to Int.
        val threshold = YoModel.remoteConfig.getLongParameter(THRESHOLD_PROPERTY).toInt()
        val thresholdWithSlack = if (checkInProgress) 1 else threshold
        // Example: temperatures 24.6 and 17.4 round to 25 and 17, a gap of 8, so a threshold of 7
        // triggers. An immediate check triggers on any gap of at least 1.
        if (leapPoint != null && isTemperatureLeap(leapPoint.maxTemp, leapPoint.minTemp, thresholdWithSlack)) {
            val leapBuilder = TemperatureLeapBuilder()
            leapBuilder.setPoint(leapPoint)
            val title = homeLocationLazy.value.info?.formatTitle() ?: ""
            leapBuilder.setTitle(title)
            leapBuilder.setTimeZone(timeZone)
            val notificationParameters = leapBuilder.build()
            showLeapNotification(notificationParameters)
            scheduleNotificationCancel()
            // An immediate check that notifies leaves the stored time and the regular alarm
            // untouched.
            if (!checkInProgress) {
                recordCheckTimeNow()
            }
            if (checkInProgress) {
                getHomeLocation().select("#home")
                // checkInProgress stays true for another 5 seconds, and during that time
                // isLeapCheckAllowed still returns true.
                handler.postDelayed({ resetCheckInProgress() }, 5000L)
            }
        } else {
            // No leap, including during an immediate check: the shared location returns to home,
            // today is marked as checked and the next alarm is set.
            endCheckInProgress()
            recordCheckTimeNow()
        }
    }

    private fun resetCheckInProgress() {
        checkInProgress = false
    }

    /** Ends an immediate check that shows no notification: the shared location points at home again. */
    private fun endCheckInProgress() {
        if (!checkInProgress) return
        getHomeLocation().select("#home")
        resetCheckInProgress()
    }

    private fun reportIfTv() {
        // Only reports a debug error; callers carry on afterwards.
        if (BuildFlags.isTv) {
            ErrorReporter.Debug.reportError(IllegalStateException("Leap notification NOT allowed on TV"))
        }
    }

    /**
     * Cancel the notification after 1 hour of the next day.
     */
    private fun scheduleNotificationCancel() {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, CancelNotificationReceiver::class.java)
        // Request code 38 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a
        // new set replaces the earlier cancel alarm.
        val pendingIntent = getBroadcastPendingIntent(context, 38, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val tomorrowTimeGmt = getNowMillis() + DateUtils.DAY_IN_MILLIS
        val tomorrow1amGmt = TimeUtils.startOfGmtDay(tomorrowTimeGmt) + DateUtils.HOUR_IN_MILLIS
        // Example: home clock 20:30 on day D → 20:30 on D+1 → 00:00 on D+1 → 01:00, then converted
        // to GMT with the home time zone.
        val tomorrow1AmAlarmTimeLocal = TimeUtils.localToGmt(tomorrow1amGmt,
            getHomeLocationInfo().timeZone)

        if (DebugFlags.verbose) {
                val cancelMode = tomorrow1AmAlarmTimeLocal - System.currentTimeMillis()
                Logger.info(TAG, "scheduleNotificationCancel: after ${TimeUtils.formatDuration(cancelMode)}")
            }
        // RTC does not wake the device, so the cancel may be delivered later than the set time.
        alarmManager.set(AlarmManager.RTC, tomorrow1AmAlarmTimeLocal, pendingIntent)
    }

    private fun showLeapNotification(point: TemperatureLeap) {
        Logger.info(TAG, "showLeapNotification: $point")
        val channelId = "temperature_notification"
        NotificationChannels.createChannel(context, channelId,
            Strings.get("Sudden warming or cooling"), null, NotificationManager.IMPORTANCE_HIGH)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setAutoCancel(true)
        builder.setChannelId(channelId)
        builder.setSmallIcon(point.smallIcon())
        builder.setGroup("leap")
        // Fixed id 33 plus a group summary means a new leap replaces the previous notification,
        // and cancelLeapNotification removes it.
        builder.setGroupSummary(true)
        val remoteViews = RemoteViews(context.packageName, R.layout.temperature_leap_notification)

        val colors = ThemePalette.forTheme(NotificationOptions.theme)

        colors.backgroundColor?.let { tint -> RemoteViewTint.setBackgroundColor(remoteViews, R.id.background, tint) }
        // Below API 31 the custom layout shows a tinted icon; from 31 on that view is hidden.
        val drawModernIcon = Build.VERSION.SDK_INT < 31
        RemoteViewTint.setViewVisibleOrGone(remoteViews, R.id.icon, drawModernIcon)
        if (drawModernIcon) {
            remoteViews.setImageViewResource(R.id.icon, point.iconResource())
            RemoteViewTint.setColorFilter(remoteViews, R.id.icon, point.iconTint())
        }
        remoteViews.setTextViewText(R.id.top, point.title())
        colors.titleColor?.let { color -> remoteViews.setTextColor(R.id.top, color) }
        val intent = IntentFactory.createMainIntent(context)
        intent.addCategory("temperature_leap_notification")
        intent.putExtra("locationId", locationManager.resolveHomeId())
        intent.putExtra("time", point.time())
        // An empty time string adds the "live" extra as well.
        if (point.time() == "") {
            intent.putExtra("live", true)
        }
        val pendingIntent = getActivityPendingIntent(context, 37, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        builder.setContentIntent(pendingIntent)
        remoteViews.setTextViewText(R.id.bottom, point.text())
        colors.textColor?.let { color -> remoteViews.setTextColor(R.id.bottom, color) }
        builder.setCategory("recommendation")
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setContentTitle(point.title())
        builder.setContentText(point.text())
        builder.setContent(remoteViews)
        val notification = builder.build()
        // 33 is the same id that cancelLeapNotification uses.
        manager.notify(33, notification)
        Analytics.logEvent("temperature_leap_notification", null)
    }

    private fun enqueueCheckWork() {
        check(started) { "Check failed." }
        val delayMillis = 1000L
        Logger.infof(TAG, "enqueue: after %d sec", delayMillis / 1000)
        val w = WeatherUpdateWorker::class.java
        val workManager = WorkManager.getInstance(context)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val inputData = Data.Builder().putString("reason", "temperatureLeapCheck").build()
        // The weather update waits 1 s, needs a network and retries with exponential backoff
        // starting at 5 minutes.
        val workRequest = OneTimeWorkRequest.Builder(w)
            .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES)
            .build()
        val n = NotificationWorker::class.java
        val showNotificationRequest = OneTimeWorkRequest.Builder(n).build()
        // NotificationWorker runs only after the update succeeds. KEEP drops this chain while one
        // with WORK_NAME is still pending.
        workManager
            .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, workRequest)
            .then(showNotificationRequest)
            .enqueue()
    }

    private fun updateEnabledState() {
        val enabled = NotificationOptions.temperatureLeapOptions.isEnabled
        // Acts only when the option actually changed.
        if (controllerEnabled == enabled) return

        if (!enabled) {
            onControllerDisabled()
        } else {
            onControllerEnabled()
        }
    }

    private fun validateNextCheckTimeGmt(nextAlarmTimeGmt: Long) {
        val lastCheckGmt = GeneralOptions.lastTemperatureLeapCheckGmt
        // The last check and the next alarm are expected to fall on different days.
        val valid = TimeUtils.dayIndex(lastCheckGmt) != TimeUtils.dayIndex(nextAlarmTimeGmt)
        Check.checkTrue(valid, "Invalid next check time")
        if (!valid) {
            ErrorReporter.Debug.apply {
                setParam("last_check_at", formatGmtTime(lastCheckGmt))
                setParam("next_check_at", formatGmtTime(nextAlarmTimeGmt))
                reportError(Exception("Invalid next check time"))
            }
        }
        // A last check on a later day than the next alarm means the device clock went backwards.
        if (TimeUtils.dayIndex(lastCheckGmt) > TimeUtils.dayIndex(nextAlarmTimeGmt)) {
            Logger.info(TAG, "validateNextCheckTimeGmt: seems that user changed the time on device")
        }
    }

    private fun ensureLastCheckInitialized() {
        if (isTv) {
            // do not use this feature on TV
            return
        }
        val options = GeneralOptions
        // 0 means the time was never stored.
        if (options.lastTemperatureLeapCheckGmt == 0L) {
            options.lastTemperatureLeapCheckGmt = Clock.now()
        }
    }

    private fun onControllerDisabled() {
        Logger.info(TAG, "onControllerDisabled")
        controllerEnabled = false
        cancelLeapNotification()
        cancelCheckAlarm()
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork(WORK_NAME)
    }

    private fun onControllerEnabled() {
        Logger.info(TAG, "onControllerEnabled")
        controllerEnabled = true
        // Clears any old alarm before setting a new one. Without a home location,
        // handleLocationChange schedules the check once home becomes fixed.
        cancelCheckAlarm()
        if (!hasHomeLocation()) {
            Logger.info(TAG, "onControllerEnabled: home Location not set")
            return
        }
        scheduleNextCheck()
    }

    private fun isCheckedToday(): Boolean {
        if (isTv) {
            return false
        }
        val lastWeatherTimeGm = GeneralOptions.lastTemperatureLeapCheckGmt
        val nowTimeGmt = System.currentTimeMillis()
        // Uses the device clock. The hour windows instead use the home location's clock from
        // getNowMillis.
        return TimeUtils.dayIndex(lastWeatherTimeGm) == TimeUtils.dayIndex(nowTimeGmt)
    }

    private fun createCheckAlarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, CheckAlarmReceiver::class.java)
        intent.setPackage(context.packageName)
        // Request code 41, the explicit class and the package must match in both uses, so
        // cancelCheckAlarm finds the alarm that scheduleNextCheck set.
        return getBroadcastPendingIntent(context, 41, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun cancelCheckAlarm() {
        val intent = createCheckAlarmIntent(context)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(intent)
    }

    private fun cancelLeapNotification() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(33)
    }

    private fun onLocationManagerUpdate(event: Event?) {
        if (event != null) {
            handleLocationChange(event)
        }
    }

    private fun onTvStatusChange(isTv: Boolean?) {
        // Only a switch to TV stops the controller; switching back does not restart it.
        if (isTv == null) error("Required value was null.")
        Logger.info(TAG, "onTvStatusChange: isTv=$isTv, started=$started")
        if (isTv) {
            if (started) {
                stop()
            }
        }
    }

    /**
     * Returns GMT time when the next alarm should fire.
     */
    private fun computeNextCheckAlarmTimeGmt(): Long {
        val nowTimeGmt = getNowMillis()
        val hour = TimeUtils.hourOfDay(nowTimeGmt)
        // Three cases: not checked and before 13:00 → a random time between 13:00 and 15:00 today;
        // between 13:00 and 15:00 → in 10 s; otherwise → 13:00–15:00 tomorrow.
        val isEarlierThan3pmAndNotChecked = !isCheckedToday() && hour < 15
        val nextCheckAtMs: Long
        nextCheckAtMs = if (isEarlierThan3pmAndNotChecked) {
            if (hour in 13.until(15)) {
                // schedule check in ten seconds
                nowTimeGmt + 10000L
            } else {
                val startOfTodayTimeGmt = TimeUtils.startOfGmtDay(nowTimeGmt)
                val delta = DateUtils.HOUR_IN_MILLIS * 2 * Math.random()
                // random offset within two hours
                startOfTodayTimeGmt + 13 * DateUtils.HOUR_IN_MILLIS + delta.toLong()
            }
        } else {
            val startOfTomorrowTimeGmt = TimeUtils.startOfGmtDay(nowTimeGmt + DateUtils.DAY_IN_MILLIS)
            val millis = startOfTomorrowTimeGmt + 13 * DateUtils.HOUR_IN_MILLIS
            val hours = DateUtils.HOUR_IN_MILLIS * 2 * Math.random()
            millis + hours.toLong() // random offset within two hours
        }
        // The gap measured on the home clock is added to the device clock for AlarmManager.
        // Example: home 09:20, target 14:30, gap 5 h 10 min → alarm = system now + 5 h 10 min.
        val delta = nextCheckAtMs - nowTimeGmt
        val nextAlarmAtMs = System.currentTimeMillis() + delta
        if (DebugFlags.verbose) {
            val s = "now=${TimeUtils.formatTime(nowTimeGmt)} nextCheckAt=${
                TimeUtils.formatTime(nextCheckAtMs)}, alarmGmt=${TimeUtils.formatTime(nextAlarmAtMs)}"
            Logger.info(TAG, "getNextCheckAlarmTimeGmt: $s")
        }
        return nextAlarmAtMs
    }

    private fun getNowMillis(): Long {
        // The home location's clock value, used for the hour-of-day decisions.
        return getHomeLocationInfo().time
    }

    private fun getHomeLocationInfo(): LocationInfo {
        return LocationInfoCollection.get(locationManager.resolveHomeId())
    }

    private val isSilenceHoursNow: Boolean
        get() {
            if (checkInProgress) {
                return false
            }
            if (isTv) {
                return false
            }
            val nowTimeGmt = getNowMillis()
            val hour = TimeUtils.hourOfDay(nowTimeGmt)
            // Checks are only allowed from 13:00 to 14:59 on the home clock, the same window that
            // computeNextCheckAlarmTimeGmt aims for.
            return hour >= 15 || hour < 13
        }

    companion object {

        /**
         * Unique name shared by enqueueCheckWork and both cancel calls.
         */
        private const val WORK_NAME = "temperature_change_check"

        private const val THRESHOLD_PROPERTY = "temperature_leap_threshold"

        /**
         * Checks whether the rounded temperatures differ by at least [thresholdC].
         */
        fun isTemperatureLeap(temperature1C: Float, temperature2C: Float, thresholdC: Int): Boolean {
            val t1 = temperature1C.roundToInt()
            val t2 = temperature2C.roundToInt()
            // Rounds before subtracting: 12.4 and 19.4 become 12 and 19, a gap of 7, so a
            // threshold of 8 fails.
            val delta = abs(t2 - t1)
            return delta >= thresholdC
        }
    }

    private fun hasHomeLocation(): Boolean {
        // Reads the current value from locationManager, not the cached fixedHomeId.
        val id = locationManager.fixedHomeId
        return id != null
    }

    private fun isInSilenceHours(): Boolean {
        return isSilenceHoursNow
    }

    private fun findTemperatureLeap(): TemperatureRange? {
        var leapStruct: TemperatureRange? = null
        val locationInfo = homeLocationLazy.value.info ?: return leapStruct

        // take tomorrow date
        val timeZone = locationInfo.timeZone
        val tomorrowTimeMs: Long = TimeUtils.getTimeZoneMillis(timeZone) + DateUtils.DAY_IN_MILLIS
        // Scans tomorrow from 06:00 to 23:59 in the home time zone, converted to GMT for the
        // forecast lookup.
        val startTimeMs: Long = TimeUtils.timeAtHour(tomorrowTimeMs, 6f)
        val endTimeMs: Long = TimeUtils.timeAtHour(tomorrowTimeMs, 23.99f)
        val startTime = TimeUtils.localToGmt(startTimeMs, timeZone)
        val endTime = TimeUtils.localToGmt(endTimeMs, timeZone)

        val weather = homeLocationLazy.value.weather
        val forecast = weather.forecast
        val forecastIntervals = forecast.forecastIntervals
        var startIndex = forecast.findForecastPointIndexForGmt(startTime)
        // A start before the forecast scans from its first interval.
        if (startIndex == -1) startIndex = 0
        val endIndex = forecast.findForecastPointIndexForGmt(endTime)
        // An end index of -1 gives an empty range, so the method returns null.
        for (i in startIndex..endIndex) {
            val today = forecastIntervals[i]
            val time = today.start
            val yesterdayTime = time - DateUtils.DAY_IN_MILLIS
            // Skips intervals with no interval a day earlier, or with no temperature on either
            // side.
            val yesterday = forecast.findForecastIntervalForGmt(yesterdayTime) ?: continue

            val yesterdayTemperature = TemperatureUtils.getTemperature(yesterday) ?: continue
            val todayTemperature = TemperatureUtils.getTemperature(today) ?: continue
            // Keeps the range whose difference from the day before is largest; a larger gap
            // replaces the stored one.
            if (leapStruct == null || !(abs(todayTemperature - yesterdayTemperature) <= leapStruct.tempSpread)) {
                leapStruct = TemperatureRange(time, todayTemperature, yesterdayTime, yesterdayTemperature)
            }
        }

        return leapStruct
    }

    private fun formatGmtTime(timeGmt: Long): String {
        val timeZone = getHomeLocationInfo().timeZone
        // Returns "??" when formatting gives null.
        return TimeUtils.formatTime(TimeUtils.gmtToLocal(timeGmt, timeZone)) ?: "??"
    }

    private fun recordCheckTimeNow() {
        val now = Clock.now()
        GeneralOptions.lastTemperatureLeapCheckGmt = now
        // Each stored time is followed by a new alarm. At this point today counts as checked, so
        // the next alarm normally falls on the next day.
        scheduleNextCheck()
    }
}

/**
 * Log tag for this file.
 */
private const val TAG = "TemperatureLeapNotificationController"
