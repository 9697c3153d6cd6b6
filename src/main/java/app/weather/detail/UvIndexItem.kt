/*
 * Shows a UV index line from the weather's ultraviolet index, hides it when the value is absent,
 * and colors it from the inspector.
 */
package app.weather.detail

import i18n.Strings
import app.menu.TextField
import rs.lib.mp.pixi.DisplayObject

/**
 * "UV index" line, displayed only if the weather is known and
 * weather.ultraVioletIndex is provided.
 */
class UvIndexItem : WeatherItem() {
    private val text: TextField by lazy {
        inspector.createTextField("[uvIndex]")
    }

    override val view: DisplayObject get() = text

    override fun onAttach() {}

    override fun onDetach() {
        // no-op
    }

    override fun update() {
        val weather = inspector.momentModel.weather
        val value = weather.ultraVioletIndex
        val visible = weather.have && value.isProvided
        text.setVisible(visible)
        // The text is set only while the line is visible, so a hidden field keeps its previous
        // text.
        if (visible) {
            text.setText(Strings.get("UV index") + " " + value.value)
        }
        // Colors are applied even while the line is hidden, so they are current when it reappears.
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
