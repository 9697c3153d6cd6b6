/*
 * Hosts the wallpaper screen on the renderer's stage. A wait screen can be shown first. Once a
 * landscape loads, a full or compact screen is chosen by feature flag, inserted beneath existing
 * stage children, attached to the landscape, sized, and resized whenever the renderer resizes.
 * dispose tears this down and disposes the renderer last.
 */
package app.wallpaper

import app.wait.WaitScreenController
import pixi.gl.GlRenderer
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Stage
import config.FeatureFlags
import yo.lib.mp.gl.landscape.core.Landscape
import yo.wallpaper.Wallpaper.WallpaperEngine

class WallpaperView(
    val engine: WallpaperEngine,
    val renderer: GlRenderer,
) {
    val stage: Stage get() = renderer.stage
    lateinit var screen: WallpaperScreen
    lateinit var waitScreenController: WaitScreenController
    /**
     * Guards dispose from touching the lateinit screen and resize listener before a landscape has
     * loaded.
     */
    private var landscapeLoaded: Boolean = false

    private val sizeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateScreenSize()
        }
    }

    private fun updateScreenSize() {
        val stage = checkNotNull(this.stage)
        screen.setSize(stage.width, stage.height)
        screen.apply()
    }

    fun showWaitScreen() {
        waitScreenController = WaitScreenController(renderer)
        waitScreenController.title = "Wallpaper"
    }

    fun onLandscapeLoaded(landscape: Landscape) {
        landscapeLoaded = true
        val stage = this.stage
        screen = if (!FeatureFlags.isCompactScreen()) WallpaperViewController(engine) else CompactWallpaperViewController(engine)
        // Index 0 keeps the screen below anything already on the stage. It is added before
        // attachLandscape, which needs a stage.
        stage.addChildAt(screen,0)

        screen.attachLandscape(landscape)

        updateScreenSize()

        renderer.onResize.add(sizeListener)
    }

    fun dispose() {
        // Stage handlers are cleared and the wait screen hidden only while the renderer is ready.
        if (renderer.isReady) {
            renderer.stage.helper.controller?.clearHandlers()
            val waitScreenController = waitScreenController
            waitScreenController.hide()
        }
        if (landscapeLoaded) {
            screen.dispose()
            renderer.onResize.remove(sizeListener)
        }
        renderer.dispose()
    }
}
