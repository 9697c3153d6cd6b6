package app.screen

import app.landscape.control.TransparentControl
import app.layout2.Control
import app.model.AppWindow
import rs.lib.mp.pixi.DisplayObject

/**
 * Holds the weather panel of the screen's moment in the HUD's column. The panel's container is
 * also the area where a vertical swipe starts (see [Screen.startSwipe]).
 */
class ForecastPanelController(private val win: AppWindow) {
    private val panel = WeatherPanel(win.glModel.momentModel)
    private val container = PanelContainer(panel)

    fun getPanel(): WeatherPanel = panel

    fun getContainer(): Control = container

    fun getView(): DisplayObject = panel

    fun getSwipeArea(): DisplayObject = container

    fun dispose() {
        // The panel is disposed with the HUD's children; only an orphan is disposed here.
        if (container.parent == null && !container.isDisposed) {
            container.dispose()
        }
    }

    /** Fills the width the screen gives and takes the panel's height. */
    private class PanelContainer(private val panel: WeatherPanel) : TransparentControl() {
        init {
            name = "forecastPanel"
            setInteractive(true)
            addChild(panel)
        }

        override fun doLayout() {
            panel.setWidth(width)
            panel.validate()
            if (height != panel.height) {
                updateSize(width, panel.height, false)
            }
            super.doLayout()
        }
    }
}
