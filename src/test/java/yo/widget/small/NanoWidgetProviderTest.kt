/*
 * Places the nano widget and waits until its temperature text is a whole number followed by the
 * degree sign; no location name is checked.
 */
package yo.widget.small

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
class NanoWidgetProviderTest {
    @Test
    fun placedWidgetShowsItsLocationTemperature() {
        val widget = PlacedWidget(NanoWidgetProvider::class.java, R.layout.nano_widget_layout)
        val temperature = Regex("[+-−]?\\d+°")
        // Repeats the wait's condition, with the shown text as the failure message.
        widget.idleUntil { widget.text(R.id.temperature).matches(temperature) }
        assertTrue(widget.text(R.id.temperature), widget.text(R.id.temperature).matches(temperature))
        widget.stubs.stop()
    }
}
