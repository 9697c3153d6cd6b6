/*
 * Linearly interpolates one held value from a start to a target and writes the result back into
 * the ValueHolder on each update.
 */
package animation

import app.bridge.ValueHolder

class ValueTween(wrapper: ValueHolder) : Tween() {
    private val property: ValueHolder
    private var target: Float
    private var value: Float

    /**
     * The start value is read from the holder, which must hold a Float or the cast throws; the
     * target is 1.0 until setTarget is called.
     */
    init {
        this.value = 0.0f
        this.target = 1.0f
        this.property = wrapper
        this.setValue(this.property.getValue() as Float)
    }

    /**
     * For value 10, target 20 and v 0.25 this writes 10 + 10 × 0.25 = 12.5; a v outside 0..1 goes
     * past the ends.
     */
    override fun update(v: Float) {
        this.property.setValue(this.value + ((this.target - this.value) * v))
    }

    fun setTarget(newTarget: Float) {
        if (this.target == newTarget) {
            return
        }
        this.target = newTarget
    }

    fun setValue(newValue: Float) {
        if (this.value == newValue) {
            return
        }
        this.value = newValue
    }
}
