/*
 * Plays the launcher's part in placing a mini widget: it allots a widget id, opens the
 * configuration screen for it, turns on the bold font and taps create. It then checks the screen's
 * result and what the app's widget config stored.
 */
package yo.widget.small

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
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
import testutil.startWithFixedHome
import yo.app.R
import yo.host.HostApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class MiniWidgetConfigurationTest {
    @Test
    fun theConfigurationScreenPlacesTheWidgetWithItsSettings() {
        val stubs = startWithFixedHome()
        val context = RuntimeEnvironment.getApplication()
        val appContext = AppContext.getInstance()
        // A bound id with the mini provider and layout, so the screen has an existing widget to
        // configure.
        val widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout)

        // the launcher opens the screen for the widget being placed
        val intent = Intent(context, MiniWidgetConfigurationActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val screen = Robolectric.buildActivity(MiniWidgetConfigurationActivity::class.java, intent).setup().get()
        screen.findViewById<CompoundButton>(R.id.bold_font).isChecked = true
        screen.findViewById<View>(R.id.create_widget_button).performClick()

        // Android keeps a widget only if its configuration activity returns RESULT_OK carrying
        // that widget's id. The default of -1 below makes a missing extra fail.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(widgetId, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(screen.isFinishing)
        val config = appContext.model.widgetConfig
        assertEquals(1, config.getWidgetEntry(widgetId).type)
        // The bold font is read from the config as a whole, not from this widget's entry.
        assertTrue(config.boldFont)
        stubs.stop()
    }
}
