/*
 * Shows the formatted humidity of the moment's weather in a label built on first use; update sets
 * text and style, refresh only style.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class HumidityDetail : WeatherItem() {
    private val label by lazy { inspector.createTextField("[humidity]") }

    override fun onAttach() {
        // ignore
    }

    override fun onDetach() {
        // ignore
    }

    override val view: DisplayObject get() = label

    override fun refresh() {
        applyStyle()
    }

    override fun update() {
        var text = WeatherUtil.formatHumidity(inspector.momentModel.weather)
        label.setText(text)
        applyStyle()
    }

    /**
     * Shared by refresh and update so both leave the label in the inspector's current color and
     * alpha.
     */
    private fun applyStyle() {
        label.setMultColor(inspector.getTextColor())
        label.alpha = inspector.getTextAlpha()
    }
}
