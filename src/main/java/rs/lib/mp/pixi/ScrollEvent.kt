/*
 * Immutable event named RsScrollEvent that holds scroll deltas and a wheel direction, plus two
 * PixiEvents, the source event and a separate motion event, each returned by its own getter.
 */
package rs.lib.mp.pixi

import rs.lib.mp.event.Event

class ScrollEvent(private val sourceEvent: PixiEvent, private val motionEvent: PixiEvent, private val deltaX: Float, private val deltaY: Float, private val wheelDirection: Int) : Event("RsScrollEvent") {

    fun getWheelDirection() = wheelDirection

    fun getDeltaX(): Float {
        return deltaX
    }

    fun getDeltaY(): Float {
        return deltaY
    }

    fun getMotionEvent(): PixiEvent {
        return motionEvent
    }

    fun getSourceEvent(): PixiEvent {
        return sourceEvent
    }
}
