/*
 * Creates two alarms through AlarmListActivity, then triggers each one by sending AlarmService's
 * triggered intent to the running main screen. It waits for the main screen's alarm prompt to
 * show, then presses one of its buttons on the GL thread. Dismissing removes the calendar
 * instance; snoozing sets it to SNOOZE_STATE.
 */
package yo.activity

import android.content.Intent
import app.alarm.AlarmPromptController
import app.landscape.widget.ButtonView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.ProgramStart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.alarm.lib.AlarmService
import calendar.CalendarEvent
import yo.host.HostApplication
import yo.host.ui.alarm.AlarmListActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class AlarmPromptTest {
    @Test
    fun aRingingAlarmShowsItsPromptOverTheMainScreenWhereDismissAndSnoozeChangeItsState() {
        val program = ProgramStart()
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val alarms = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        // Two separate alarms, so the dismiss and the snooze each act on an instance of their own.
        val first = alarms.addAlarm(7, 30)
        val second = alarms.addAlarm(8, 0)
        val prompt = program.win.glView.screen.alarmPromptController
        // ring looks up the one calendar instance of the alarm; single() fails the test if there
        // is none or more than one.
        fun ring(alarmId: Long): CalendarEvent {
            val instance = CalendarEvent.getInstancesByAlarmId(resolver, alarmId).single()
            // the alarm service opens the running main screen with the ringing instance
            program.controller.newIntent(Intent(AlarmService.ACTION_ALARM_TRIGGERED).putExtra("_id", instance.id))
            program.pump { prompt.isVisible() }
            assertTrue(prompt.isVisible())
            return instance
        }

        val dismissed = ring(first.id)
        // The prompt's buttons live on the GL scene, so their pressed signal is fired on the GL
        // thread. Index 1 is dismiss.
        program.onGlThread { promptButtons(prompt)[1].pressed.fire(null) }
        // Dismissing deletes the instance, so the query comes back null.
        program.pump { CalendarEvent.query(resolver, dismissed.id) == null }
        assertEquals(null, CalendarEvent.query(resolver, dismissed.id))

        val snoozed = ring(second.id)
        // Index 0 is snooze, which keeps the instance and changes its state.
        program.onGlThread { promptButtons(prompt)[0].pressed.fire(null) }
        program.pump { CalendarEvent.query(resolver, snoozed.id)?.state == CalendarEvent.SNOOZE_STATE }
        assertEquals(CalendarEvent.SNOOZE_STATE, CalendarEvent.query(resolver, snoozed.id)?.state)
        // Stops the stub servers that ProgramStart started.
        program.stubs.stop()
    }

    /** The prompt's snooze and dismiss buttons, in that order. */
    private fun promptButtons(prompt: AlarmPromptController) = buildList {
        // Depth-first in child order, so buttons are listed in the order they sit in the view
        // tree.
        fun collect(node: DisplayObject) {
            if (node is ButtonView) add(node.button)
            if (node is DisplayObjectContainer) node.children.forEach(::collect)
        }
        collect(prompt.getView())
    }
}
