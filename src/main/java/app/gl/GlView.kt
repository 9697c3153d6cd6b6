package app.gl

import app.model.PreloadTask
import app.screen.Screen
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiEvent
import app.wait.WaitScreen

/**
 * The window's GL side: the renderer of the GL surface, the scene it shows (the landscape host and
 * the pause requests of the frame loop) and the controller that runs the window's long tasks
 * behind the wait screen.
 */
open class GlView(val renderer: MpPixiRenderer, waitScreen: WaitScreen) {
    val scene = GlScene(renderer)
    val controller = GlController(renderer, waitScreen)

    /**
     * Dispatched with the finished preload task; the screen builds its content from it.
     */
    val onPreloadApplied = Signal<PreloadTask>()

    /** The window's phone screen (hud, buttons, panels), set by the window when it builds it. */
    lateinit var screen: Screen

    /** The touches that reach the stage: the stage's motion signal. */
    @Suppress("UNCHECKED_CAST")
    fun onTouch(): Signal<PixiEvent?> = renderer.stage.onMotion as Signal<PixiEvent?>

    /**
     * Hands the preloaded content to the listeners (the screen, which brings its landscape host),
     * then to the scene, which makes a host from the preload's landscape context when none came.
     */
    fun applyPreload(task: PreloadTask) {
        onPreloadApplied.fire(task)
        scene.attachPreload(task)
    }

    fun dispose() {
        controller.dispose()
        scene.dispose()
    }
}
