package animator

/**
 * A value at a fraction of the animation; a keyframe made without a value gets the target's
 * current one before the animation starts.
 */
class Keyframe(val fraction: Float, value: Any? = null) {
    var value: Any? = value
        set(v) {
            field = v
            hasValue = v != null
        }
    private var hasValue = value != null

    fun hasValue(): Boolean = hasValue

    override fun toString(): String = "$fraction:$value"
}
