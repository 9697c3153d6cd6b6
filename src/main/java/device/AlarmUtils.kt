package device

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

/**
 * Sets the app's wake-up alarms on AlarmManager's wall clock (RTC_WAKEUP). Exact alarms need the
 * exact-alarm permission from Android 12 (API 31); without it [scheduleExact] falls back to an
 * inexact alarm.
 */
object AlarmUtils {
    @JvmStatic
    fun canScheduleExactAlarms(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return false
        return manager.canScheduleExactAlarms()
    }

    /**
     * Fires [intent] at [timeMs] (wall clock), even in idle mode, exactly when allowed.
     */
    @JvmStatic
    fun scheduleExact(context: Context, timeMs: Long, intent: PendingIntent) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        if (canScheduleExactAlarms(context)) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMs, intent)
        } else {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMs, intent)
        }
    }

    /**
     * Fires [intent] at about [timeMs] (wall clock), also in idle mode. A new alarm with the same
     * PendingIntent replaces the old one.
     */
    @JvmStatic
    fun setAlarm(context: Context, timeMs: Long, intent: PendingIntent) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMs, intent)
    }
}
