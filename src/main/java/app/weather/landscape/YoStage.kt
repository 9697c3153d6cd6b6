/*
 * Stage that owns the landscape texture repo, releases UI handlers and resources on disposal, and
 * routes key events to listeners before focus navigation.
 */
package app.weather.landscape

import app.weather.panel.MissingDataLabel
import app.layout2.SkinRegistry
import app.layout2.UiFocusManager
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.ui.WeatherIconPicker

class WeatherStage(renderer: MpPixiRenderer) : Stage(renderer) {
    val textures = LandscapeTextureRepo(renderer)
    val iconPicker: WeatherIconPicker by lazy {
        WeatherIconPicker()
    }
    val weatherModel: MissingDataLabel by lazy {
        MissingDataLabel()
    }

    /**
     * If weatherModel and iconPicker were never used, these lazy values are created here. super
     * runs last, after the stage's own resources.
     */
    override fun doDispose() {
        val skinRegistry: SkinRegistry? = uiManager.controller
        skinRegistry?.clearHandlers()
        textures.disposeAll()
        weatherModel.refresh()
        iconPicker.dispose()
        super.doDispose()
    }

    fun handleEvent(rsEvent: KeyEvent2, t: Long): Boolean {
        this.eventDispatcher.dispatch(rsEvent)
        // A consumed event stops here; otherwise the navigator, cast to UiFocusManager, decides.
        if(rsEvent.consumed) return true
        return (uiManager.navigator as UiFocusManager).onKeyEvent(rsEvent)
    }

    companion object {
        fun getInstance(): WeatherStage {
            return Stage.getInstance() as WeatherStage
        }
    }
}
