/*
 * Shows the visibility text formatted from the moment's weather. It is recolored from the
 * inspector's text color and alpha on update and on refresh.
 */
package app.weather.detail

import app.menu.TextField
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Renders a single line using [WeatherUtil.formatVisibility].
 */
class VisibilityItem : WeatherItem() {
    private val text: TextField by lazy {
        inspector.createTextField("[visibility]")
    }

    override val view: DisplayObject get() = text

    override fun onAttach() {
        // nothing extra to attach
    }

    override fun onDetach() {
        // no-op
    }

    override fun update() {
        // The line is never hidden; its text is whatever formatVisibility returns for the weather.
        text.setText(WeatherUtil.formatVisibility(inspector.momentModel.weather))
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
