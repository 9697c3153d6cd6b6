package input

import android.view.MotionEvent
import rs.lib.mp.pixi.PixiEvent

/**
 * An Android touch as the stage sees it: the action (masked) is the type code and the first
 * pointer gives the point; the Android event is kept as the native event.
 */
class MotionEventWrapper(event: MotionEvent, tick: Long) :
    PixiEvent(event.actionMasked, event.x, event.y, tick) {
    private val event: MotionEvent = event

    init {
        nativeEvent = event
    }

    override val pointerCount: Int
        get() = event.pointerCount

    override fun getPointerId(index: Int): Int = event.getPointerId(index)

    override val button: Int
        get() = event.buttonState

    override fun getPointerType(index: Int): Int = event.getToolType(index)

    override fun getPointerX(pointerIndex: Int): Float = event.getX(pointerIndex)

    override fun getPointerY(pointerIndex: Int): Float = event.getY(pointerIndex)
}
