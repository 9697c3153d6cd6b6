package app.gl

import rs.lib.mp.pixi.MpPixiRenderer

/**
 * Counts pause requests of the window's frame loop: while any is outstanding the renderer
 * renders no frames. Each requestPause is matched by one releasePause.
 */
class GlTicker(private val renderer: MpPixiRenderer) {
    var pauseCount = 0
        private set

    val isPaused: Boolean
        get() = pauseCount > 0

    fun requestPause() {
        pauseCount++
        update()
    }

    fun releasePause() {
        if (pauseCount == 0) {
            throw IllegalStateException("releasePause() without requestPause()")
        }
        pauseCount--
        update()
    }

    /**
     * Forgets the time of the last frame, so the frame after a pause or a long load has no jump.
     */
    fun reset() {
        renderer.ticker.reset()
    }

    private fun update() {
        renderer.setActive(!isPaused)
    }
}
