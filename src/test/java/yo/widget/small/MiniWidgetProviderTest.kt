/*
 * Places the mini widget, waits for a temperature ending in the degree sign, then checks that the
 * location name is Berlin.
 */
package yo.widget.small

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.PlacedWidget
import yo.app.R
import yo.host.HostApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class MiniWidgetProviderTest {
    @Test
    fun placedWidgetShowsItsLocationWeather() {
        val widget = PlacedWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout)
        // The degree sign is required here, unlike in the forecast test's pattern, so a bare "12"
        // does not match.
        val temperature = Regex("[+-−]?\\d+°")
        widget.idleUntil { widget.text(R.id.temperature).matches(temperature) }
        assertTrue(widget.text(R.id.temperature), widget.text(R.id.temperature).matches(temperature))
        assertEquals("Berlin", widget.text(R.id.location_name))
        widget.stubs.stop()
    }
}
