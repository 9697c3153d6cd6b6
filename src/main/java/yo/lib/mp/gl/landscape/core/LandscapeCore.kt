package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiEvent

/**
 * The touch side of a landscape host as a pull gesture sees it: [idleSignal] when a finger goes
 * down (the gesture starts from rest, at [dragStartPoint]), [dragSignal] for each move of that
 * finger, [frameSignal] when it is lifted. [isLoading] while the host shows no attached landscape.
 */
class LandscapeCore(private val host: LandscapeHost) {
    val idleSignal = Signal<Any?>()
    val dragSignal = Signal<PixiEvent?>()
    val frameSignal = Signal<Any?>()
    var dragStartPoint: MutablePoint? = null
        private set
    private var pressed = false
    private var started = false

    val isLoading: Boolean
        get() = !host.landscape.isAttached() || host.landscape === host.emptyLandscape

    private val motionListener = EventListener<PixiEvent> { e ->
        when {
            e.pointerCount > 1 -> release()
            e.isDown() -> {
                pressed = true
                dragStartPoint = MutablePoint().also { it.x = e.x; it.y = e.y }
                idleSignal.dispatch(null)
            }
            e.isMove() -> if (pressed) dragSignal.dispatch(e)
            e.isUp() -> release()
        }
    }

    private fun release() {
        if (!pressed) return
        pressed = false
        frameSignal.dispatch(null)
    }

    fun start() {
        if (started) return
        started = true
        host.onMotion.add(motionListener)
    }

    fun stop() {
        if (!started) return
        started = false
        host.onMotion.remove(motionListener)
        pressed = false
    }
}
