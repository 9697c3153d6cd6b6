/*
 * Places a mini widget through Robolectric's shadow AppWidgetManager and starts a
 * MiniWidgetController for location gn:2950159. It checks that weather from the stub server
 * reaches the widget's views. It also checks that tapping the widget's root starts an activity
 * carrying the location id. setUp starts the stub servers, initializes AppHolder with the test
 * application, and registers a Berlin location for id 2950159. tearDown stops the servers.
 */
package app.widget.mini

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServers
import system.AppHolder
import testutil.startStubServers
import yo.app.R
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.widget.WidgetConfig
import yo.widget.WidgetEntry
import android.appwidget.AppWidgetProvider

@RunWith(RobolectricTestRunner::class)
class MiniWidgetControllerTest {
    private lateinit var stubs: StubServers

    @Before
    fun setUp() {
        stubs = startStubServers()
        AppHolder.initialize(RuntimeEnvironment.getApplication())
        LocationInfoCollection.put(LocationInfo.parseJsonString("""{"server":{"id":"2950159","name":"Berlin","icao_id":"EDDB"}}"""))
    }

    @After
    fun tearDown() {
        stubs.stop()
    }

    @Test
    fun placedWidgetShowsItsLocationWeatherAndOpensTheApp() {
        val context = RuntimeEnvironment.getApplication()
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        // createWidget gives a new widget id with mini_widget_layout under a plain
        // AppWidgetProvider. The controller is then bound to that id through WidgetEntry.
        val widgetId = manager.createWidget(AppWidgetProvider::class.java, R.layout.mini_widget_layout)
        val controller = MiniWidgetController(context, WidgetEntry(widgetId, 1, "gn:2950159"))
        controller.config = WidgetConfig()
        controller.start()

        // the weather arrives from the stub server and is pushed to the widget, e.g. "+5°"
        val temperature = { manager.getViewFor(widgetId).findViewById<TextView>(R.id.temperature).text.toString() }
        val deadline = System.currentTimeMillis() + 10000
        // Idles the main looper in 10 ms steps until the text looks like a temperature with a
        // degree sign or 10 seconds pass.
        while (!temperature().matches(Regex("[+-−]?\\d+°")) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val text = temperature()
        assertTrue(text, text.matches(Regex("[+-−]?\\d+°")))
        // The location name comes from the Berlin entry registered in setUp.
        assertEquals("Berlin", manager.getViewFor(widgetId).findViewById<TextView>(R.id.location_name).text.toString())
        // a tap opens the app at the widget's location
        val root = manager.getViewFor(widgetId).findViewById<android.view.View>(R.id.root)
        root.performClick()
        // nextStartedActivity takes the intent that the click started from the shadow application.
        val started = shadowOf(context).nextStartedActivity
        assertEquals("gn:2950159", started.getStringExtra("locationId"))
        controller.dispose()
    }
}
