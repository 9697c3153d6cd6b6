package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class DewPointDetail : WeatherItem() {
    /**
     * Created on first access; its bracketed placeholder is replaced on the first update().
     */
    private val label by lazy { inspector.createTextField("[humidity]") }

    override fun onAttach() {
        // ignore
    }

    override fun onDetach() {
        // ignore
    }

    override fun getView(): DisplayObject? {
        return label
    }

    /**
     * Restyles only; the dew point is re-read from the weather only in update().
     */
    override fun refresh() {
        applyStyle()
    }

    override fun update() {
        val model = inspector.momentModel
        var text = WeatherUtil.formatDewPoint(model.weather)
        label.text = text
        applyStyle()
    }

    private fun applyStyle() {
        label.multColor = inspector.getTextColor()
        label.alpha = inspector.getTextAlpha()
    }
}
