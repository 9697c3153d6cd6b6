package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * The type is an integer code: 0 and 5 count as press or release, 2 as move, and 1, 3 and 6 as
 * dragging.
 */
abstract class PixiEvent(val action: Int, @get:JvmName("x") val x: Float, @get:JvmName("y") val y: Float, private val timestamp: Long) : Event("RsEvent") {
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

    fun isPress(): Boolean = action == 0 || action == 5

    /**
     * An event counts as consumed once it is either captured or handled, and either flag is
     * enough.
     */
    fun isConsumed(): Boolean = captured || handled
    fun isCaptured(): Boolean = captured
    fun isMove(): Boolean = action == 2

    /** A press: the first or a further pointer down (0, 5). */
    fun isDown(): Boolean = action == 0 || action == 5

    /** A release or cancel (1, 3, 6). */
    fun isUp(): Boolean = action == 1 || action == 3 || action == 6

    /** A release or cancel (1, 3, 6), as [isUp]; a move (2) is none. */
    fun isRelease(): Boolean = action == 1 || action == 3 || action == 6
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
