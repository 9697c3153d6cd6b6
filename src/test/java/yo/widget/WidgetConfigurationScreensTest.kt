/*
 * Drives each widget kind's configuration screen in a Robolectric application and checks that the
 * chosen background transparency is saved and then drawn by the widget's next update. For each
 * kind, the test creates a widget with fixed size options and opens the kind's screen for it. It
 * then moves the transparency seek bar, presses the create button, and checks the result and the
 * saved widget type. Finally it broadcasts an update to the kind's provider and pumps the main
 * looper until the background view's alpha matches.
 */
package yo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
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
import org.robolectric.annotation.GraphicsMode
import testutil.idleMainLooperUntil
import testutil.startWithFixedHome
import widgethost.BaseWidgetProvider
import widgethost.WidgetHostActivity
import yo.app.R
import yo.host.HostApplication
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetConfigurationActivity
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.NanoWidgetConfigurationActivity
import yo.widget.small.NanoWidgetProvider

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
// the clocks fit their text to the widget with the font's real measures
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetConfigurationScreensTest {
    /** A widget kind, with the view that draws its background. */
    private class Kind(val provider: Class<out BaseWidgetProvider>, val screen: Class<out WidgetHostActivity>, val layout: Int, val type: Int,
                       val background: (View) -> ImageView = { it.findViewById(R.id.widget_background) })

    @Test
    fun eachScreenSavesTheTransparencyThatTheWidgetsNextUpdateDraws() {
        // Starts the app with a fixed home location; the stub servers it returns are stopped after
        // the last kind.
        val stubs = startWithFixedHome()
        val context = RuntimeEnvironment.getApplication()
        val appContext = AppContext.getInstance()
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val kinds = listOf(
            Kind(NanoWidgetProvider::class.java, NanoWidgetConfigurationActivity::class.java, R.layout.nano_widget_layout, 2),
            Kind(InspectorWidgetProvider::class.java, InspectorWidgetConfigurationActivity::class.java, R.layout.inspector_widget_layout, 4),
            Kind(ClockWidgetProvider::class.java, ClockWidgetConfigurationActivity::class.java, R.layout.clock_widget_layout, 5),
            Kind(ClockSmallWidgetProvider::class.java, ClockSmallWidgetConfigurationActivity::class.java, R.layout.clock_small_extended_widget_layout, 6),
            // the forecast draws it on each day cell (one row, no time row, at this height)
            Kind(ForecastWidgetProvider::class.java, ForecastWidgetConfigurationActivity::class.java, R.layout.forecast_widget_layout, 3) {
                it.findViewById<ViewGroup>(R.id.forecast_row1).getChildAt(1).findViewById(R.id.day)
            })
        kinds.forEachIndexed { i, kind ->
            val widgetId = manager.createWidget(kind.provider, kind.layout)
            AppWidgetManager.getInstance(context).updateAppWidgetOptions(widgetId, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110)
            })
            // the launcher opens the kind's screen for the widget being placed
            val intent = Intent(context, kind.screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            val controller = Robolectric.buildActivity(kind.screen, intent).setup()
            val screen = controller.get()
            // Each kind gets a different transparency (10, 20, 30, 40 and 50 percent), so an alpha
            // left over from an earlier kind would not match.
            val transparency = 10 * (i + 1)
            screen.findViewById<SeekBar>(R.id.background_alpha_seekBar).progress = transparency
            screen.findViewById<View>(R.id.create_widget_button).performClick()
            assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
            // The screen goes through pause, stop and destroy before the saved entry's type is
            // compared with the kind's.
            controller.pause().stop().destroy()
            assertEquals(kind.type, appContext.model.widgetConfig.getWidgetEntry(widgetId).type)

            // Android's next update draws the widget's background at the chosen transparency
            context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, kind.provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
            // Opacity as a 0–255 alpha: at 10 percent transparency, 0.9 × 255 = 229.5, which
            // Math.round turns into 230.
            val expected = Math.round((100 - transparency) / 100f * 255)
            // Reads the alpha from the image when the background view holds a drawable, and
            // otherwise from its ColorDrawable background. Any failure, such as no view yet or
            // another drawable type, gives null, so the wait keeps going.
            fun alpha(): Int? = runCatching {
                val background = kind.background(manager.getViewFor(widgetId))
                if (background.drawable != null) background.imageAlpha else (background.background as ColorDrawable).alpha
            }.getOrNull()
            // Waits until the alpha is within 1 of the expected value, then asserts it again with
            // a message naming the screen.
            idleMainLooperUntil { alpha()?.let { Math.abs(it - expected) <= 1 } == true }
            assertTrue("${kind.screen.simpleName}: alpha ${alpha()}, expected $expected", alpha()?.let { Math.abs(it - expected) <= 1 } == true)
        }
        stubs.stop()
    }
}
