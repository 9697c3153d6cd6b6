/*
 * Walks the mini widget's configuration screen through choosing a location. Tapping its location
 * name starts the picker for a result, and the picker is built from that started intent. A partial
 * name is typed into the picker and a suggestion row is clicked. The picker's result is handed
 * back to the configuration screen by hand, and creating the widget must store the picked id for
 * that widget.
 */
package yo.activity

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.host.startup.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.idleMainLooperUntil
import testutil.startWithFixedHome
import testutil.suggestionRow
import yo.app.R
import yo.host.HostApplication
import yo.location.ui.mp.search.LocationPickerActivity
import yo.location.ui.mp.search.LocationSearchFragment
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class WidgetLocationPickerTest {
    @Test
    fun theWidgetsLocationIsPickedByNameThroughTheLocationSearch() {
        val stubs = startWithFixedHome()
        val context = RuntimeEnvironment.getApplication()
        val appContext = AppContext.getInstance()
        // The shadow creates a widget instance for the provider and returns its id, which the
        // configuration intent must carry.
        val widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout)
        val intent = Intent(context, MiniWidgetConfigurationActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val screen = Robolectric.buildActivity(MiniWidgetConfigurationActivity::class.java, intent).setup().get()

        // the widget's location opens the picker
        // (the widget's preview names its place in a view of the same id)
        val locationName = screen.findViewById<View>(R.id.location_property).findViewById<TextView>(R.id.location_name)
        // The click must start the picker for a result; the shadow records the start instead of
        // running it.
        locationName.performClick()
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(LocationPickerActivity::class.java.name, started.intent.component?.className)
        // The picker is built from the exact intent the screen started, so it receives the extras
        // the screen put in.
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, started.intent).setup().get()
        val search = picker.supportFragmentManager.fragments.filterIsInstance<LocationSearchFragment>().single()
        search.requireView().findViewById<EditText>(R.id.editor).setText("Lond")
        val items = search.getViewModel().items
        // Suggestions arrive asynchronously, so the looper idles until London heads the list
        // before a row is clicked.
        idleMainLooperUntil { items.value.firstOrNull()?.locationId == LONDON }
        suggestionRow(search).itemView.performClick()
        // Picking a suggestion finishes the picker, and the wait ends once it is finishing.
        idleMainLooperUntil { picker.isFinishing }

        // the picked place goes back to the widget's screen, and the widget is placed with it
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        assertEquals(LONDON, result.getStringExtra(LocationPickerActivity.EXTRA_LOCATION_ID))
        // Delivers the picker's result to the screen under the original request intent, as the
        // system would.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, result)
        assertTrue(locationName.text.contains("London"))
        screen.findViewById<View>(R.id.create_widget_button).performClick()
        // The widget's entry in the model is looked up by the id the shadow created.
        assertEquals(LONDON, appContext.model.widgetConfig.getWidgetEntry(widgetId).locationId)
        stubs.stop()
    }

    private companion object {
        /**
         * The id form the picker returns: 2643743 with a gn: prefix.
         */
        const val LONDON = "gn:2643743"
    }
}
