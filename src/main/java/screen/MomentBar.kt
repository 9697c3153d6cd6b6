package screen

import app.layout2.Control
import app.layout2.FocusNavigator
import app.screen.Screen
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.KeyEvent2
import time.TimeUtils

/**
 * The TV screen's time bar: the remote's D-pad left and right (passed on to the stage by the TV
 * fragment) move the window's moment back and forth through the forecast, one forecast interval
 * (an hour where there is none) per press, never before now. The moment panel shows while the
 * moment is off live and slides out of the screen at live time.
 */
class MomentBar(private val screen: Screen) {
    val momentPanel = Control()
    val momentTooltip = Control()
    private var momentX = 0
    private var slideX = 0
    private val momentModel = screen.win.glModel.momentModel
    private val stage = checkNotNull(screen.win.glView.renderer.stage)
    private val navigator = stage.uiManager.navigator as FocusNavigator
    // Left off the first button leaves the buttons: left and right step the time again.
    private val leaveListener = EventListener<Any?> { navigator.focusedControl_ = null }

    private val keyListener = EventListener<Any?> { e ->
        // Key codes and action as Android's: 21 is D-pad left, 22 right, action 0 a press.
        if (e !is KeyEvent2 || e.action != 0) return@EventListener
        if (e.keyCode == 21 || e.keyCode == 22) {
            // While a button of the screen has the focus, left and right move it along the buttons.
            if (navigator.focusedControl_ != null) return@EventListener
            step(if (e.keyCode == 22) 1 else -1)
            e.consumed = true
        }
    }

    init {
        momentTooltip.addChild(momentPanel)
        stage.eventDispatcher.add(keyListener)
        navigator.focusChangedSignal.add(leaveListener)
    }

    private fun step(direction: Int) {
        val moment = momentModel.moment
        val gmt = moment.getGmt()
        val forecast = momentModel.location.weather.forecast
        val interval = forecast.findForecastIntervalForGmt(gmt)
        val target = when {
            interval == null -> gmt + direction * HOUR
            direction > 0 -> interval.end
            // Back goes to the start of the interval shown, or from its start to the one before.
            gmt - interval.start > MINUTE -> interval.start
            else -> forecast.findForecastIntervalForGmt(interval.start - 1)?.start ?: (interval.start - HOUR)
        }
        if (target <= TimeUtils.getNowGmt()) {
            screen.win.momentController.goLive()
        } else {
            moment.setLocalTime(TimeUtils.toLocalTime(target, moment.getTimeZone()))
            moment.apply()
        }
        updateLayout()
    }

    fun setMomentX(x: Int) {
        momentX = x
    }

    fun setSlideX(x: Int) {
        slideX = x
    }

    fun updateLayout() {
        momentPanel.x = (if (momentModel.moment.isLive()) slideX else momentX).toFloat() - momentTooltip.x
    }

    fun dispose() {
        stage.eventDispatcher.remove(keyListener)
        navigator.focusChangedSignal.remove(leaveListener)
        momentTooltip.dispose()
    }

    companion object {
        private const val MINUTE = 60000L
        private const val HOUR = 3600000L
    }
}
