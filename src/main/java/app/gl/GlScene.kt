package app.gl

import app.model.PreloadTask
import rs.lib.mp.pixi.MpPixiRenderer
import yo.lib.mp.gl.landscape.core.LandscapeHost

/**
 * What the GL view shows: the landscape host of the window, made when the preload finishes, and
 * the ticker that holds the frame loop while pauses are requested.
 */
class GlScene(val renderer: MpPixiRenderer) {
    val ticker = GlTicker(renderer)
    private var host: LandscapeHost? = null
    private var ownsHost = false

    val landscapeHost: LandscapeHost
        get() = checkNotNull(host) { "landscape host is made when the preload finishes" }

    val hasLandscapeHost: Boolean
        get() = host != null

    /**
     * The screen brings its own host (with its landscape controller) before the preload is applied.
     */
    fun setLandscapeHost(value: LandscapeHost) {
        host = value
    }

    /**
     * Without a host of the screen's, one is made from the preload's landscape context, put on the
     * stage and given the preloaded landscape.
     */
    fun attachPreload(task: PreloadTask) {
        if (host != null) return
        val h = LandscapeHost(task.landscapeContext)
        host = h
        ownsHost = true
        // Under whatever the stage already shows (the wait screen stays on top).
        renderer.stage?.addChildAt(h, 0)
        val loadTask = task.getLandscapeLoadTask()
        if (loadTask.isSuccess) {
            h.landscape = loadTask.landscape
        }
    }

    /**
     * A host made here is taken off the stage and disposed; the screen disposes its own.
     */
    fun dispose() {
        val h = host ?: return
        host = null
        if (ownsHost) {
            h.parent?.removeChild(h)
            h.dispose()
        }
    }
}
