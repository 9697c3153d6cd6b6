/*
 * Shows the moment's formatted day length in a lazily created text field; update rewrites and
 * restyles it, while refresh only reapplies the style.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.location.moment.MomentModelUtil

class DayLengthDetail : WeatherItem() {
    private val label by lazy { inspector.createTextField("[dayLength]") }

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
        val model = inspector.momentModel
        // The text is formatted from the moment model the inspector holds at call time, so nothing
        // is cached here.
        var text = MomentModelUtil.formatDayLength(model)
        label.setText(text)
        applyStyle()
    }

    private fun applyStyle() {
        label.setMultColor(inspector.getTextColor())
        label.alpha = inspector.getTextAlpha()
    }
}
