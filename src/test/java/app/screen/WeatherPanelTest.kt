/*
 * Builds a weather stage with a skin controller and fonts, then hangs the forecast controller's
 * container on it. It feeds the current weather of the window's moment model as JSON and lets the
 * main looper run. It then checks the panel's texts against WeatherUtil's formatting and checks
 * that its layout puts the texts right of the temperature, with the container taking the panel's
 * height.
 */
package app.screen

import android.graphics.Typeface
import android.os.Looper
import app.layout2.SkinRegistry
import app.menu.FontStyle
import app.model.AppWindow
import app.model.GlModel
import app.weather.landscape.WeatherStage
import core.AppContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testutil.registerMainThread
import testutil.testRenderer
import yo.lib.mp.model.weather.WeatherUtil

/** The phone screen's weather panel shows the weather of the window's moment. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WeatherPanelTest {
    /**
     * AppWindow's lifecycle hooks are left empty so the window can be built for the controller
     * without running any content.
     */
    private class Window : AppWindow("test") {
        override fun onPauseContent() {}
        override fun onResume() {}
        override fun onStartContent() {}
        override fun onStopContent() {}
        override fun onPreloadFinished() {}
        override fun onAction() {}
        override fun onPreloadCleanup() {}
    }

    @Test
    fun thePanelLaysOutTheTemperatureSkyAndWindOfTheMoment() {
        AppContext.attach(RuntimeEnvironment.getApplication())
        registerMainThread()
        val stage = WeatherStage(testRenderer(1080, 1920))
        // The panel's text fields take the temperature, medium and small font styles from the
        // stage's skin controller, so they are set before the panel is built and laid out.
        stage.uiManager.controller = object : SkinRegistry() {
            override fun initSkin() {}
        }.apply {
            temperatureFontStyle = FontStyle(Typeface.DEFAULT, 60)
            mediumFontStyle = FontStyle(Typeface.DEFAULT, 20)
            smallFontStyle = FontStyle(Typeface.DEFAULT, 14)
        }
        val win = Window()
        // The glModel is set before the controller is made, and its momentModel is the one whose
        // weather is fed below.
        win.glModel = GlModel("test")
        val controller = ForecastPanelController(win)
        val container = controller.getContainer()
        stage.addChild(container)
        // The width matches the 1080-pixel renderer, giving the panel room to lay out its texts.
        container.setWidth(1080f)

        val momentModel = win.glModel.momentModel
        val json = Json.parseToJsonElement(
            """{"temperature":{"value":"20.4"},"sky":{"clouds":{"value":"overcast"}},
               "wind":{"speed":{"value":"3.0"},"direction":{"value":"90"}}}"""
        ) as JsonObject
        // Order matters: the JSON is read into the current weather, the weather is invalidated and
        // applied, the main looper runs what was posted, and only then is the container validated
        // for layout.
        momentModel.location.weather.current.weather.reflectJson(json, "current")
        momentModel.invalidateWeather()
        momentModel.apply()
        shadowOf(Looper.getMainLooper()).idle()
        container.validate()

        val panel = controller.getPanel()
        // In the units of the locale (Fahrenheit here): the moment's 20.4 °C.
        assertEquals(WeatherUtil.formatTemperature(20.4f, false, false), panel.temperature.txt.getText())
        val weather = momentModel.weather
        assertTrue(panel.skyText.getText().isNotEmpty())
        assertEquals(WeatherUtil.formatDescription(weather), panel.skyText.getText())
        assertTrue(panel.windText.getText().contains(WeatherUtil.formatWindSpeed(weather)))
        // The texts stand right of the temperature, and the container takes the panel's height.
        assertTrue(panel.skyText.x > panel.temperature.x + panel.temperature.width - 1f)
        assertTrue(panel.height > 0f)
        assertEquals(panel.height, container.height, 0.01f)
    }
}
