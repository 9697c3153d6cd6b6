/*
 * Checks that widget settings survive a round trip through the HostOptions JSON document. The
 * shared WidgetsOptions.widgetOptions config is set and the document is serialized with toString.
 * The settings are then changed, and reading the document back must restore the earlier values,
 * including the widget entry that was removed in between.
 */
package notification

import core.AppContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import options.HostOptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.registerMainThread
import yo.widget.WidgetConfig
import yo.widget.WidgetEntry

@RunWith(RobolectricTestRunner::class)
class WidgetsOptionsTest {
    @Test
    fun theWidgetSettingsAreKeptInTheOptionsDocument() {
        AppContext.attach(RuntimeEnvironment.getApplication())
        registerMainThread()
        val options = HostOptions()
        val config = WidgetsOptions.widgetOptions
        config.theme = WidgetConfig.ThemeType.THEME_LIGHT
        config.iconKey = "color"
        // The entry has widget id 7, type 2 and location id #home, as the getters checked below
        // show.
        config.addWidgetEntry(WidgetEntry(7, 2, "#home"))
        val text = options.toString()

        // the settings change, then the document is read back: its values come back
        config.theme = WidgetConfig.ThemeType.THEME_DARK
        config.iconKey = "shape"
        // Removing the entry checks that reading the document adds it back, not just that it was
        // never touched.
        config.removeWidgetEntry(7)
        options.readJson(Json.parseToJsonElement(text) as JsonObject)
        assertEquals(WidgetConfig.ThemeType.THEME_LIGHT, config.theme)
        assertEquals("color", config.iconKey)
        assertEquals("#home", config.getWidgetEntry(7).locationId)
        assertEquals(2, config.getWidgetEntry(7).type)
    }
}
