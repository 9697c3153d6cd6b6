package yo.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.host.startup.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testutil.idleMainLooperUntil
import testutil.startWithFixedHome
import widgetpreview.WidgetPickerSheet
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.options.WidgetSettingsActivity
import yo.widget.forecast.ForecastWidgetConfigurationActivity

/**
 * "Create Widget" of the widget settings offers the widgets in the picker sheet; the launcher pins
 * the one picked and opens its configuration screen for the new widget, which places it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetPickerTest {
    @Test
    fun theWidgetPickedInTheSettingsIsPinnedAndConfigured() {
        val stubs = startWithFixedHome()
        val context = RuntimeEnvironment.getApplication()
        val appContext = AppContext.getInstance()
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        manager.setRequestPinAppWidgetSupported(true)
        // the settings' preview registers its small clock under id -100, whose updates Android
        // drops; Robolectric's manager has to know the id
        manager.putWidgetInfo(-100, AppWidgetProviderInfo().apply { initialLayout = R.layout.clock_small_extended_widget_layout })

        val settings = Robolectric.buildActivity(WidgetSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.create_widget_button).performClick()
        var list: RecyclerView? = null
        idleMainLooperUntil {
            val sheet = settings.supportFragmentManager.findFragmentByTag("widget_picker") as WidgetPickerSheet?
            list = sheet?.view?.findViewById(R.id.list)
            list?.findViewHolderForAdapterPosition(2) != null
        }
        assertEquals(WidgetPickerSheet.createItems().size, list!!.adapter!!.itemCount)
        // the third is the forecast widget: a tap on its preview
        list!!.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.preview).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val configure = shadowOf(context).nextStartedActivity
        assertEquals(ForecastWidgetConfigurationActivity::class.java.name, configure.component?.className)
        val widgetId = configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val screen = Robolectric.buildActivity(ForecastWidgetConfigurationActivity::class.java, configure).setup().get()
        screen.findViewById<View>(R.id.create_widget_button).performClick()
        assertEquals(3, appContext.model.widgetConfig.getWidgetEntry(widgetId).type)
        stubs.stop()
    }
}
