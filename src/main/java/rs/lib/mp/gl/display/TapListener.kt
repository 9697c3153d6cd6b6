package rs.lib.mp.gl.display

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiEvent

/**
 * TapListener passes taps on a display object to a [Handler2]. A tap is not reported when
 * a move within the same gesture was already consumed by another element.
 */
class TapListener {
    private lateinit var handler: Handler2
    private var startPoint: MutablePoint? = null
    private var cancelled = false
    private var attached = false
    @JvmField
    var consumeTap = true
    private val motionListener: EventListener<PixiEvent> = object : EventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent?) {
            handleMotion(value as PixiEvent)
        }
    }
    private lateinit var target: DisplayObjectContainer

    private fun dispatchToHandler(event: PixiEvent) {
        handler.handle(event)
    }

    /**
     * The event is marked as stopped first, so down and move events never propagate past the
     * target.
     */
    private fun handleMotion(e: PixiEvent) {
        e.propagationStopped = true
        when (e.action) {
            // Type 0 starts a gesture: it records where it began and clears any earlier cancel.
            0 -> {
                startPoint = MutablePoint(e.getX(), e.getY())
                cancelled = false
            }

            // Type 2 is a move. If another element consumed it, the tap at the end of this gesture
            // is dropped.
            2 -> if (e.isConsumed()) {
                cancelled = true
            }

            1 -> {
                startPoint = null
                if (cancelled) {
                    return
                }
                if (!consumeTap) {
                    // When consumeTap is not set, the up event is allowed to propagate before the
                    // handler runs.
                    e.propagationStopped = false
                }
                dispatchToHandler(e)
            }
        }
    }

    fun attach(dob: DisplayObjectContainer, handler: Handler2) {
        target = dob
        dob.getOnMotion().add(motionListener)
        this.handler = handler
        attached = true
    }

    val isAttached: Boolean
        /**
         * check if this class is even attached to the object.
         */
        get() = attached

    /**
     * This does not clear attached, so detaching twice calls remove again instead of throwing.
     */
    fun detach() {
        if (!attached) {
            throw RuntimeException("TapListener is not added yet")
        }
        target.getOnMotion().remove(motionListener)
    }

    abstract class Handler2 {
        abstract fun handle(e: PixiEvent?)
    }
}
