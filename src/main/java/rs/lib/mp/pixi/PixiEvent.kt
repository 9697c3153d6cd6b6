package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * The type is an integer code: 0 and 5 count as press or release, 2 as move, and 1, 3 and 6 as
 * dragging.
 */
abstract class PixiEvent(val type2: Int, @get:JvmName("x") val x: Float, @get:JvmName("y") val y: Float, private val timestamp: Long) : Event("RsEvent") {
    lateinit var nativeEvent: Any
    private var targetPoint: MutablePoint? = null
    private var captured = false
    private var handled = false
    /** Set by a scroller once the gesture is taken as a vertical drag. */
    var isVerticalDrag = false
    @JvmField
    var propagationStopped = false
    @JvmField
    var hitTarget: DisplayObject? = null

    abstract val pointerCount: Int
    abstract fun getPointerId(index: Int): Int
    abstract val button: Int
    abstract fun getPointerType(index: Int): Int
    abstract fun getPointerX(pointerIndex: Int): Float
    abstract fun getPointerY(pointerIndex: Int): Float

    fun getX(): Float = x

    fun getY(): Float = y

    fun isPressOrRelease(): Boolean = type2 == 0 || type2 == 5

    /**
     * An event counts as consumed once it is either captured or handled, and either flag is
     * enough.
     */
    fun isConsumed(): Boolean = captured || handled
    fun isCaptured(): Boolean = captured
    fun isMove(): Boolean = type2 == 2

    /** A press: the first or a further pointer down (0, 5). */
    fun isDown(): Boolean = type2 == 0 || type2 == 5

    /** A release or cancel (1, 3, 6). */
    fun isUp(): Boolean = type2 == 1 || type2 == 3 || type2 == 6

    /**
     * Dragging covers three type codes, so a move of type 2 never counts as dragging.
     */
    fun isDragging(): Boolean = type2 == 1 || type2 == 3 || type2 == 6
    fun isHandled(): Boolean = handled

    fun setTarget(value: MutablePoint) {
        targetPoint = value
    }

    fun setCaptured(value: Boolean) {
        captured = value
    }

    fun setHandled(value: Boolean) {
        handled = value
    }

    companion object
}
