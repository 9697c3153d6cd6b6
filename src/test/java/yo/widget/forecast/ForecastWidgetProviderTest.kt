/*
 * Places the forecast widget and waits until every day cell after the first shows a temperature.
 * It then checks the location name, and that cell i names the day of month i days after today in
 * Berlin. Last, it sets the width through the manager's options, 400 dp and then 180 dp, and
 * compares the counts of day cells.
 */
package yo.widget.forecast

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.PlacedWidget
import yo.app.R
import yo.host.HostApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ForecastWidgetProviderTest {
    @Test
    fun placedWidgetShowsItsLocationForecast() {
        val widget = PlacedWidget(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        // The degree sign is optional, so both "12°" and "12" count as a temperature here.
        val temperature = Regex("[+-−]?\\d+°?")
        // the following days: each day cell shows the forecast temperature of its day
        fun days(): List<String> {
            val view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widget.widgetId)
            val row = view.findViewById<ViewGroup>(R.id.forecast_row1)
            return (1 until row.childCount).map { row.getChildAt(it).findViewById<TextView>(R.id.day_temperature).text.toString() }
        }
        // all() is true on an empty list, so without isNotEmpty the wait could end before any day
        // cell exists.
        widget.idleUntil { days().isNotEmpty() && days().all { it.matches(temperature) } }
        assertEquals("Berlin", widget.text(R.id.location_name))
        assertTrue(days().toString(), days().isNotEmpty() && days().all { it.matches(temperature) })
        // and is headed by its date: the cells follow each other from tomorrow in Berlin
        val row = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widget.widgetId).findViewById<ViewGroup>(R.id.forecast_row1)
        val today = LocalDate.now(ZoneId.of("Europe/Berlin"))
        for (i in 1 until row.childCount) {
            val name = row.getChildAt(i).findViewById<TextView>(R.id.day_name).text.toString()
            // Splitting on non-digits leaves the label's numbers: on the 13th, cell 1 must hold
            // "14". plusDays rolls over month ends, so on 31 January cell 1 must hold "1".
            assertTrue("cell $i: $name", name.split(Regex("\\D+")).contains(today.plusDays(i.toLong()).dayOfMonth.toString()))
        }
        // the launcher resizes it: a narrower widget holds fewer days
        val manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())
        fun resize(widthDp: Int): Int {
            // Min and max are equal and the height is fixed at 110 dp, so each call gives one size
            // that differs only in width.
            manager.updateAppWidgetOptions(widget.widgetId, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110)
            })
            shadowOf(Looper.getMainLooper()).idle()
            return days().size
        }
        val wide = resize(400)
        val narrow = resize(180)
        // Holds for 1 ≤ narrow < wide, for example 3 days at 180 dp against 5 at 400 dp. An empty
        // row fails, and so does a count equal to the wide one.
        assertTrue("$narrow days at 180 dp, $wide at 400 dp", narrow in 1 until wide)
        widget.stubs.stop()
    }
}
