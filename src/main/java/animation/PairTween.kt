/*
 * Animates two values together from one shared progress value. Each value has its own ValueTween,
 * so setValues and setTargets fix each one's start and end, and update moves both by the same
 * fraction.
 */
package animation

import app.bridge.ValueHolder

class PairTween(xWrapper: ValueHolder, yWrapper: ValueHolder) : Tween() {
    private val first: ValueTween
    private val second: ValueTween

    init {
        this.first = ValueTween(xWrapper)
        this.second = ValueTween(yWrapper)
    }

    override fun update(v: Float) {
        this.first.setProgress(v)
        this.second.setProgress(v)
    }

    fun setTargets(x: Float, y: Float) {
        this.first.setTarget(x)
        this.second.setTarget(y)
    }

    fun setValues(x: Float, y: Float) {
        this.first.setValue(x)
        this.second.setValue(y)
    }
}
