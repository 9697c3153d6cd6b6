/*
 * Exercises the alarm clock from the list screen down to the ringing service. An alarm added in
 * the list gets one calendar instance and one AlarmManager alarm at the same time. Firing that
 * alarm starts AlarmService, which opens the alarm screen for the instance. State-change
 * broadcasts then snooze or dismiss the instance, and the tests check the stored instance, the
 * alarm's enabled flag, the schedule and whether the service still runs. A last test computes next
 * alarm times from a fixed date.
 */
package yo.alarm

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import calendar.CalendarEvent
import clock.ClockConfig
import deskclock.Alarm
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.host.ui.alarm.AlarmListActivity

@RunWith(RobolectricTestRunner::class)
class AlarmClockTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the shadow's current list of scheduled alarms.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        // Gives ClockConfig a main activity class before any alarm code runs in each test.
        ClockConfig.mainActivityClass = Activity::class.java
    }

    /** Sets an alarm in the list, fires its scheduled instance and returns it ringing. */
    private fun setAndFire(): CalendarEvent {
        val list = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        val alarm = list.addAlarm(7, 30)
        assertEquals(listOf(alarm.id), Alarm.getAlarms(context.contentResolver).map { it.id })
        // single() asserts that adding one alarm created exactly one instance.
        val instance = CalendarEvent.getInstancesByAlarmId(context.contentResolver, alarm.id).single()
        val scheduled = alarms.scheduledAlarms.single()
        // The AlarmManager trigger time must equal the instance's start, and that start must fall
        // in hour 7.
        assertEquals(instance.start.timeInMillis, scheduled.triggerAtTime)
        assertEquals(7, instance.start.get(Calendar.HOUR_OF_DAY))
        // Firing the alarm and then idling the main looper lets its intent be handled and start
        // AlarmService, which the shadow records.
        alarms.fireAlarm(scheduled)
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(context as android.app.Application).nextStartedService
        assertEquals(AlarmService::class.java.name, started.component!!.className)
        // The service is built from the recorded intent, so it starts with exactly what was sent;
        // startCommand runs one start.
        val service = Robolectric.buildService(AlarmService::class.java, started).create().startCommand(0, 1).get()
        val opened = shadowOf(service).nextStartedActivity
        assertEquals(AlarmService.ACTION_ALARM_TRIGGERED, opened.action)
        // The alarm screen gets the instance id in the _id extra; the default of -1 would mean the
        // extra was missing.
        assertEquals(instance.id, opened.getLongExtra("_id", -1))
        assertTrue(AlarmService.isRunning())
        // Reads the instance from storage again, so the caller sees its state after firing.
        return CalendarEvent.query(context.contentResolver, instance.id)!!
    }

    private fun change(instance: CalendarEvent, state: Int) {
        // Broadcasts the move of the instance to state, then idles the main looper so the move is
        // handled before the caller checks.
        context.sendBroadcast(AlarmStateManager.createStateChangeIntent(context, "TEST", instance, state))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun setAlarmIsScheduledFiresAndSnoozes() {
        val ringing = setAndFire()
        assertEquals(CalendarEvent.FIRED_STATE, ringing.state)
        val before = System.currentTimeMillis()
        change(ringing, CalendarEvent.SNOOZE_STATE)
        val snoozed = CalendarEvent.query(context.contentResolver, ringing.id)!!
        assertEquals(CalendarEvent.SNOOZE_STATE, snoozed.state)
        assertFalse(AlarmService.isRunning())
        val delay = snoozed.start.timeInMillis - before
        // Snoozing must set the start 10 to 11 minutes after the time taken before the broadcast,
        // which is 600,000 to 660,000 ms; the upper bound allows for time passing during the test.
        assertTrue(delay >= 10 * 60_000L && delay < 11 * 60_000L)
        // The only scheduled alarm is now the snoozed instance.
        assertEquals(snoozed.start.timeInMillis, alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun dismissEndsAOneTimeAlarm() {
        val ringing = setAndFire()
        change(ringing, CalendarEvent.PREDISMISSED_STATE)
        // Dismissing deletes a one-time alarm's instance, switches the alarm off and leaves
        // nothing scheduled.
        assertNull(CalendarEvent.query(context.contentResolver, ringing.id))
        assertFalse(Alarm.getAlarm(context.contentResolver, ringing.alarmId)!!.enabled)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(AlarmService.isRunning())
    }

    @Test
    fun switchedOffOrDeletedAlarmHasNoInstance() {
        val list = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        val alarm = list.addAlarm(6, 0)
        list.setAlarmEnabled(alarm, false)
        assertTrue(CalendarEvent.getInstancesByAlarmId(context.contentResolver, alarm.id).isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Re-enabling the alarm schedules one alarm again.
        list.setAlarmEnabled(alarm, true)
        assertEquals(1, alarms.scheduledAlarms.size)
        list.deleteAlarm(alarm)
        assertTrue(Alarm.getAlarms(context.contentResolver).isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun nextAlarmTimeIsTheNextOfItsDays() {
        val now = Calendar.getInstance()
        // Calendar counts months from zero, so DECEMBER is 11; set() zeroes the seconds but keeps
        // the current milliseconds.
        now.set(2026, Calendar.DECEMBER, 14, 8, 0, 0) // a Monday, 8:00
        val alarm = Alarm(7, 30)
        // At 8:00 on Monday, 7:30 has passed, so an alarm with no days set next rings on Tuesday
        // the 15th.
        assertEquals(15, alarm.getNextAlarmTime(now).get(Calendar.DAY_OF_MONTH))
        // Here bit 4 of daysOfWeek is Friday, so the next ring falls four days on, on Friday the
        // 18th.
        alarm.daysOfWeek = 1 shl 4 // Fridays
        val next = alarm.getNextAlarmTime(now)
        assertEquals(Calendar.FRIDAY, next.get(Calendar.DAY_OF_WEEK))
        assertEquals(18, next.get(Calendar.DAY_OF_MONTH))
        assertEquals(30, next.get(Calendar.MINUTE))
    }
}
