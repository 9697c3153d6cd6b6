/*
 * Shows the weather's last update time, formatted in the moment's time zone. The text is colored
 * from the inspector's text color and alpha on update and on refresh.
 */
package app.weather.detail

import app.menu.TextField
import timer.DelayTimer
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Shows when the weather was last updated.
 */
class UpdateTimeItem : WeatherItem() {
    private val text: TextField by lazy {
        inspector.createTextField("[updateTime]")
    }

    /**
     * A one-second DelayTimer; both update and onDetach stop it.
     */
    private val timer: DelayTimer = DelayTimer(1000L)

    override val view: DisplayObject get() = text

    override fun onAttach() {}

    override fun onDetach() {
        timer.stop()
    }

    override fun update() {
        timer.stop()
        val model = inspector.momentModel
        // The moment's time zone is passed so the update time is formatted in that zone.
        val value = WeatherUtil.formatUpdateTime(model.weather, model.moment.getTimeZone())
        text.setText(value)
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
