/*
 * Shows a water temperature line from the weather's swimming temperature. The line is hidden when
 * the weather is unknown or the value is not provided, and it is colored from the inspector.
 */
package app.weather.detail

import i18n.Strings
import app.menu.TextField
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Water temperature line, shown only when the weather is known and
 * weather.water.swimmingTemperature is provided.
 */
class WaterTemperatureItem : WeatherItem() {
    private val text: TextField by lazy {
        inspector.createTextField("[water]")
    }

    override val view: DisplayObject get() = text

    override fun onAttach() {}

    override fun onDetach() {
        // no-op
    }

    override fun update() {
        val weather = inspector.momentModel.weather
        val temperature = weather.water.swimmingTemperature
        val visible = weather.have && temperature.isProvided
        // The text is replaced only when the line is visible, so a hidden field keeps its old
        // text.
        if (visible) {
            // Uses the formatTemperature overload that takes the value to format. TemperatureItem,
            // by contrast, formats from the weather alone.
            text.setText(Strings.get("Water") + " " + WeatherUtil.formatTemperature(weather, temperature, false, false))
        }
        text.setVisible(visible)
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
