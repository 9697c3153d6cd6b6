package yo.widget.clock

import android.provider.AlarmClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testutil.PlacedWidget
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.alarm.AlarmListActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
// the clock fits its text to the widget with the font's real measures
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClockWidgetProviderTest {
    @Test
    fun placedWidgetShowsTheTimeItsLocationAndTheNextAlarmAndItsTimeOpensTheAlarms() {
        val widget = PlacedWidget(ClockWidgetProvider::class.java, R.layout.clock_widget_layout)
        widget.idleUntil { widget.text(R.id.location_name) == "Berlin" }
        assertEquals("Berlin", widget.text(R.id.location_name))
        assertTrue(widget.text(R.id.clock), widget.text(R.id.clock).matches(Regex("\\d{1,2}:\\d{2}")))
        // its weather, once arrived, is drawn without another update broadcast
        widget.idleUntil { widget.text(R.id.temperature) != "?" }
        assertTrue(widget.text(R.id.temperature), widget.text(R.id.temperature).matches(Regex("[+-−]?\\d+°?")))
        assertTrue(widget.text(R.id.wind), widget.text(R.id.wind) != "?")
        // an alarm set in the app's alarm clock: the widget names its time
        Robolectric.buildActivity(AlarmListActivity::class.java).setup().get().addAlarm(7, 30)
        widget.update()
        widget.idleUntil { widget.text(R.id.alarm_time).contains("7:30") }
        assertTrue(widget.text(R.id.alarm_time), widget.text(R.id.alarm_time).contains("7:30"))
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, widget.tap(R.id.time).action)
        widget.stubs.stop()
    }
}
