/*
 * Shows the moment's CircleControl as this detail item. It has no text or colors of its own, so
 * onAttach, onDetach and update do nothing.
 */
package app.weather.detail

import app.landscape.widget.CircleControl
import rs.lib.mp.pixi.DisplayObject

class MomentItem : WeatherItem() {
    private val momentView: CircleControl by lazy {
        CircleControl(inspector.momentModel.moment)
    }

    override val view: DisplayObject get() = momentView

    override fun onAttach() {}

    override fun onDetach() {
        // no-op
    }

    override fun update() {
        // no-op
    }
}
