package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import time.TimeUtils
import kotlin.math.abs

/**
 * Pans the host's landscape view with a one-finger drag, and moves the shown time with it: a drag
 * to the right across the host's whole width is [HOURS_PER_WIDTH] hours later, and time dragged
 * back to now or earlier is live again. A drag starts once the finger has moved [SLOP] pixels from
 * where it went down; the view's events hear its start and end.
 */
class TouchController(private val host: LandscapeHost) {
    private var started = false
    private var pressed = false
    private var swiping = false
    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    private var swipeStartTime = 0L

    private val motionListener = object : EventListener<PixiEvent> {
        override fun onEvent(e: PixiEvent) {
            onMotion(e)
        }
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
        finishSwipe()
        pressed = false
    }

    private fun onMotion(e: PixiEvent) {
        // Only one finger pans; a second finger ends the drag.
        if (e.pointerCount > 1) {
            finishSwipe()
            pressed = false
            return
        }
        when {
            e.isDown() -> {
                pressed = true
                downX = e.x
                downY = e.y
                lastX = e.x
                lastY = e.y
            }
            e.isMove() -> {
                if (!pressed) return
                if (!swiping) {
                    if (abs(e.x - downX) < SLOP && abs(e.y - downY) < SLOP) return
                    swiping = true
                    swipeStartTime = host.context.moment.getLocalTime()
                    view()?.events?.onSwipeStart?.dispatch(null)
                }
                moveTime(e.x - downX)
                val view = view()
                if (view != null && view.isPanEnabled && view.activeTransform != null) {
                    view.panBy(e.x - lastX, e.y - lastY)
                }
                lastX = e.x
                lastY = e.y
            }
            e.isUp() -> {
                pressed = false
                finishSwipe()
            }
        }
    }

    private fun moveTime(dx: Float) {
        if (host.width.isNaN() || host.width <= 0f) return
        val moment = host.context.moment
        val time = TimeUtils.addHours(swipeStartTime, dx / host.width * HOURS_PER_WIDTH)
        if (time <= TimeUtils.localNow(moment.getTimeZone())) moment.setLive() else moment.setLocalTime(time)
        moment.apply()
    }

    private fun finishSwipe() {
        if (!swiping) return
        swiping = false
        view()?.events?.onSwipeEnd?.dispatch(null)
    }

    /**
     * The shown landscape's view, null while the landscape has none yet.
     */
    private fun view(): LandscapeView? {
        val landscape = host.landscape
        if (!landscape.isAttached()) return null
        return landscape.requiredView
    }

    companion object {
        const val SLOP = 8f
        const val HOURS_PER_WIDTH = 24
    }
}
