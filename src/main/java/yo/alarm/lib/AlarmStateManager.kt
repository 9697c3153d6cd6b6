package yo.alarm.lib

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.device.getActivityPendingIntent
import app.device.getBroadcastPendingIntent
import calendar.CalendarEvent
import deskclock.Alarm
import device.AlarmUtils
import java.util.Calendar
import yo.host.ui.alarm.AlarmListActivity

/**
 * Moves alarms between their states. Each enabled alarm has one instance: scheduled with the
 * AlarmManager for its next time, fired at that time (the ringing service starts), then snoozed
 * (it rings again after [SNOOZE_MINUTES]) or dismissed (it is deleted, and a repeating alarm gets
 * its next instance; a one-time alarm is switched off). State changes come as broadcasts built by
 * [createStateChangeIntent]; debug turns on its extra log, and eventLogger receives its analytics
 * events.
 */
class AlarmStateManager : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        log("onReceive: $action ${intent.data}")
        when (action) {
            CHANGE_STATE_ACTION -> {
                val instance = CalendarEvent.query(context.contentResolver, intent.data?.lastPathSegment?.toLongOrNull() ?: -1)
                if (instance == null) {
                    log("onReceive: no instance for ${intent.data}")
                    return
                }
                val state = intent.getIntExtra(ALARM_STATE_EXTRA, -1)
                setState(context, instance, state)
            }
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED -> fixAlarmInstances(context)
        }
    }

    fun interface EventLogger {
        fun logEvent(category: String, action: String, label: String)
    }

    companion object {
        const val CHANGE_STATE_ACTION = "deskclock.CHANGE_STATE"
        const val ALARM_STATE_EXTRA = "intent.extra.alarm.state"
        const val SNOOZE_MINUTES = 10
        private const val TAG = "AlarmStateManager"

        @JvmField
        var debug: Boolean = false

        @JvmField
        var eventLogger: EventLogger? = null

        private fun log(message: String) {
            if (debug) {
                Log.d(TAG, message)
            }
        }

        private fun logEvent(action: String, label: String) {
            eventLogger?.logEvent("Alarm", action, label)
        }

        /**
         * A broadcast that moves [instance] to [state] ([CalendarEvent.SNOOZE_STATE],
         * [CalendarEvent.FIRED_STATE], [CalendarEvent.PREDISMISSED_STATE], ...); [tag] names who
         * asks, e.g. "SNOOZE_MAIN_DIALOG".
         */
        @JvmStatic
        fun createStateChangeIntent(context: Context, tag: String, instance: CalendarEvent, state: Int): Intent {
            val intent = Intent(context, AlarmStateManager::class.java)
            intent.action = CHANGE_STATE_ACTION
            intent.data = instance.uri
            intent.addCategory(tag)
            intent.putExtra(ALARM_STATE_EXTRA, state)
            return intent
        }

        @JvmStatic
        fun setState(context: Context, instance: CalendarEvent, state: Int) {
            log("setState: $instance -> $state")
            when (state) {
                CalendarEvent.FIRED_STATE -> setFiredState(context, instance)
                CalendarEvent.SNOOZE_STATE -> setSnoozeState(context, instance)
                CalendarEvent.PREDISMISSED_STATE, CalendarEvent.DISMISSED_STATE -> setDismissState(context, instance)
                else -> throw IllegalArgumentException("Unknown alarm state: $state")
            }
        }

        /**
         * Replaces the alarm's instance by one at its next time when it is enabled; a disabled
         * alarm is left without one. Returns the new instance.
         */
        @JvmStatic
        fun setupAlarmInstance(context: Context, alarm: Alarm): CalendarEvent? {
            deleteInstances(context, alarm.id)
            if (!alarm.enabled) {
                return null
            }
            val instance = CalendarEvent(alarm.id, alarm.getNextAlarmTime(now()))
            instance.label = alarm.label
            CalendarEvent.addInstance(context.contentResolver, instance)
            scheduleInstance(context, instance)
            log("setupAlarmInstance: $instance")
            return instance
        }

        /**
         * Deletes the alarm's instances and cancels their scheduled times; a ringing one stops.
         */
        @JvmStatic
        fun deleteInstances(context: Context, alarmId: Long) {
            val cr = context.contentResolver
            for (instance in CalendarEvent.getInstancesByAlarmId(cr, alarmId)) {
                cancelScheduled(context, instance)
                if (instance.state == CalendarEvent.FIRED_STATE) {
                    AlarmService.stopAlarm(context, "DELETED")
                }
                CalendarEvent.deleteInstance(cr, instance.id)
            }
        }

        /**
         * Sets up every alarm's instance again (after a reboot or a change of time).
         */
        @JvmStatic
        fun fixAlarmInstances(context: Context) {
            for (alarm in Alarm.getAlarms(context.contentResolver)) {
                setupAlarmInstance(context, alarm)
            }
        }

        private fun now(): Calendar {
            val now = Calendar.getInstance()
            now.timeInMillis = System.currentTimeMillis()
            return now
        }

        private fun setFiredState(context: Context, instance: CalendarEvent) {
            instance.state = CalendarEvent.FIRED_STATE
            CalendarEvent.updateInstance(context.contentResolver, instance)
            logEvent("Fired", instance.label)
            AlarmService.startAlarm(context, instance)
        }

        private fun setSnoozeState(context: Context, instance: CalendarEvent) {
            AlarmService.stopAlarm(context, "SNOOZE")
            val time = now()
            time.add(Calendar.MINUTE, SNOOZE_MINUTES)
            instance.start = time
            instance.state = CalendarEvent.SNOOZE_STATE
            CalendarEvent.updateInstance(context.contentResolver, instance)
            scheduleInstance(context, instance)
            logEvent("Snooze", instance.label)
        }

        private fun setDismissState(context: Context, instance: CalendarEvent) {
            val cr = context.contentResolver
            AlarmService.stopAlarm(context, "DISMISS")
            cancelScheduled(context, instance)
            CalendarEvent.deleteInstance(cr, instance.id)
            logEvent("Dismiss", instance.label)
            val alarm = Alarm.getAlarm(cr, instance.alarmId) ?: return
            if (alarm.isRepeating) {
                setupAlarmInstance(context, alarm)
            } else {
                alarm.enabled = false
                Alarm.updateAlarm(cr, alarm)
            }
        }

        private fun createFireIntent(context: Context, instance: CalendarEvent): PendingIntent {
            val intent = createStateChangeIntent(context, "FIRE", instance, CalendarEvent.FIRED_STATE)
            return getBroadcastPendingIntent(context, instance.id.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * Asks the AlarmManager to fire [instance] at its time: as an alarm clock where exact
         * alarms are allowed, else as close to it as the system lets.
         */
        private fun scheduleInstance(context: Context, instance: CalendarEvent) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val operation = createFireIntent(context, instance)
            val time = instance.start.timeInMillis
            if (!AlarmUtils.canScheduleExactAlarms(context)) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation)
                return
            }
            val show = Intent(context, AlarmListActivity::class.java)
            val showIntent = getActivityPendingIntent(context, instance.id.toInt(), show, PendingIntent.FLAG_UPDATE_CURRENT)
            am.setAlarmClock(AlarmManager.AlarmClockInfo(time, showIntent), operation)
        }

        private fun cancelScheduled(context: Context, instance: CalendarEvent) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(createFireIntent(context, instance))
        }
    }
}
