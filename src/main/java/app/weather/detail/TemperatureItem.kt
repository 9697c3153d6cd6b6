/*
 * Shows the moment's temperature as plain text in the inspector's temperature font style. The text
 * color and alpha are reapplied after each update and on refresh.
 */
package app.weather.detail

import app.menu.TextField
import app.menu.TextFieldFactory
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class TemperatureItem : WeatherItem() {
    /**
     * Public, and built with TextFieldFactory rather than createTextField, so it takes the
     * temperature font style.
     */
    val text: TextField by lazy {
        TextFieldFactory.create(inspector.getTemperatureFontStyle())
    }

    override val view: DisplayObject get() = text

    override fun onAttach() {}

    override fun onDetach() {}

    override fun update() {
        val weather = inspector.momentModel.weather
        val temperatureText = WeatherUtil.formatTemperature(weather, false, false)
        text.setText(temperatureText)
        applyColors()
    }

    override fun refresh() {
        applyColors()
    }

    private fun applyColors() {
        text.setMultColor(inspector.getTextColor())
        text.setAlpha(inspector.getTextAlpha())
    }
}
