/*
 * Animates a rectangle's x, y, width and height as four separate ValueTweens driven by one
 * progress value, so all four reach their targets at the same moment. Callers set start values and
 * targets first, then feed progress through update.
 */
package animation

import app.bridge.ValueHolder

class RectTween(
    xWrapper: ValueHolder,
    yWrapper: ValueHolder,
    widthWrapper: ValueHolder,
    heightWrapper: ValueHolder
) : Tween() {
    private val height: ValueTween
    private val width: ValueTween
    private val x: ValueTween
    private val y: ValueTween

    init {
        this.x = ValueTween(xWrapper)
        this.y = ValueTween(yWrapper)
        this.width = ValueTween(widthWrapper)
        this.height = ValueTween(heightWrapper)
    }

    /**
     * Every field receives the same v, so at v = 0.5 each one sits halfway between its own start
     * and target.
     */
    override fun update(v: Float) {
        this.x.setProgress(v)
        this.y.setProgress(v)
        this.width.setProgress(v)
        this.height.setProgress(v)
    }

    fun setTargets(x: Float, y: Float, width: Float, height: Float) {
        this.x.setTarget(x)
        this.y.setTarget(y)
        this.width.setTarget(width)
        this.height.setTarget(height)
    }

    fun setValues(x: Float, y: Float, width: Float, height: Float) {
        this.x.setValue(x)
        this.y.setValue(y)
        this.width.setValue(width)
        this.height.setValue(height)
    }
}
