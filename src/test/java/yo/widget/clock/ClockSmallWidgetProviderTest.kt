package yo.widget.clock

import android.provider.AlarmClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testutil.PlacedWidget
import yo.app.R
import yo.host.HostApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
// the clock fits its text to the widget with the font's real measures
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClockSmallWidgetProviderTest {
    @Test
    fun placedWidgetShowsTheTimeAndItsLocationAndItsTimeOpensTheAlarmsAndItsGearItsSettings() {
        val widget = PlacedWidget(ClockSmallWidgetProvider::class.java, R.layout.clock_small_extended_widget_layout)
        // the clock part is added to the placed layout by the first update
        widget.idleUntil { runCatching { widget.text(R.id.location_name) }.getOrNull() == "Berlin" }
        assertEquals("Berlin", widget.text(R.id.location_name))
        assertTrue(widget.text(R.id.clock), widget.text(R.id.clock).matches(Regex("\\d{1,2}:\\d{2}")))
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, widget.tap(R.id.time).action)
        // the gear opens the widget's settings (it had been handed the refresh intent)
        assertEquals(ClockSmallWidgetConfigurationActivity::class.java.name, widget.tap(R.id.btn_configuration).component?.className)
        widget.stubs.stop()
    }
}
