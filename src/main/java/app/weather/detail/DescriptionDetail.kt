/*
 * Shows a text description of the moment's weather in a lazily created label; update rewrites the
 * text from the inspector's moment model and restyles it, while refresh only restyles.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

class DescriptionDetail : WeatherItem() {
    /**
     * Built on first access through view or update, so inspector must be usable by then.
     */
    private val label by lazy { inspector.createTextField("[description]") }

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
        val weather = inspector.momentModel.weather
        var text = WeatherUtil.formatDescription(weather)
        label.setText(text)
        applyStyle()
    }

    private fun applyStyle() {
        label.setMultColor(inspector.getTextColor())
        label.alpha = inspector.getTextAlpha()
    }
}
