package yo.activity

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.alarm.lib.AlarmService
import calendar.CalendarEvent
import yo.host.HostApplication
import yo.host.ui.alarm.AlarmListActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class AlarmPromptTest {
    @Test
    fun aRingingAlarmShowsItsPromptOverTheMainScreen() {
        val program = ProgramStart()
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val alarm = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get().addAlarm(7, 30)
        val instance = CalendarEvent.getInstancesByAlarmId(resolver, alarm.id).single()
        // the alarm service opens the running main screen with the ringing instance
        program.controller.newIntent(Intent(AlarmService.ACTION_ALARM_TRIGGERED).putExtra("_id", instance.id))
        val prompt = program.win.glView.screen.alarmPromptController
        program.pump { prompt.isVisible() }
        assertTrue(prompt.isVisible())
        program.stubs.stop()
    }
}
