/*
 * Places the inspector widget and waits for a whole-number temperature, then checks the Berlin
 * location name and the wind speed. It then switches the unit system and waits for the temperature
 * text to change. Last, it taps the root and checks that the launched intent opens the main screen
 * with the location id.
 */
package yo.widget.inspector

import app.units.Localizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.PlacedWidget
import units.GeneralUnitSystem
import yo.app.R
import yo.activity.MainActivity
import yo.host.HostApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class InspectorWidgetProviderTest {
    @Test
    fun placedWidgetShowsItsLocationWeatherInTheChosenUnitsAndOpensTheAppThere() {
        val widget = PlacedWidget(InspectorWidgetProvider::class.java, R.layout.inspector_widget_layout)
        // There is no degree sign in this pattern, so a text such as "12°" would not match it as a
        // whole.
        val temperature = Regex("[+-−]?\\d+")
        widget.idleUntil { widget.text(R.id.temperature).matches(temperature) }
        val shown = widget.text(R.id.temperature)
        assertTrue(shown, shown.matches(temperature))
        assertEquals("Berlin", widget.text(R.id.location_name))
        assertTrue(widget.text(R.id.wind_speed).isNotEmpty())
        // other units chosen in the settings: the widget redraws in them
        GeneralUnitSystem.select(if (Localizer.current.id == "us") "metric" else "us")
        widget.idleUntil { widget.text(R.id.temperature) != shown }
        assertNotEquals(shown, widget.text(R.id.temperature))
        // a tap opens the app at the widget's location
        val open = widget.tap(R.id.root)
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("gn:2950159", open.getStringExtra("locationId"))
        widget.stubs.stop()
    }
}
