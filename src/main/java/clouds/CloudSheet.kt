/*
 * Base for a cloud display object that keeps a list of gradient stops and a flag saying whether
 * the default gradient is in use. invalidate asks a Validator to run doValidate later, and
 * doDispose cancels and disposes that validator before the parent disposes. The gradient list is
 * lateinit, so getCoverGradient and getGradient throw until setGradient or setCoverGradient has
 * stored one; createDefaultGradient only builds a list. Subclasses supply validation and how each
 * stop's alpha, size and range are changed.
 */
package clouds

import app.bridge.Callback2
import gradient.GradientControlPoint as ColorStop
import rs.lib.mp.color.ColorAlpha as AlphaColor
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.thread.Validator

abstract class CloudSheet : GlDisplayObject() {
    var isPlay: Boolean = false
    private var useDefaultGradient = true
    private lateinit var _coverGradient: ArrayList<ColorStop>
    private val validateTask = Callback2 { doValidate() }
    private var validationThread: Validator = Validator(validateTask, "DoubleBitmapCloudSheet")

    override fun doDispose() {
        validationThread.cancel()
        validationThread.dispose()
        super.doDispose()
    }

    fun createDefaultGradient(): ArrayList<ColorStop> {
        // Both stops share one color value and differ only in alpha: 0 at position 128, rising to
        // 1 at 255.
        val white = AlphaColor(0xFFFFFF, 0f)
        val black = AlphaColor(0xFFFFFF, 1f)
        return ArrayList<ColorStop>().apply {
            add(ColorStop(white.color, 128f, white.alpha))
            add(ColorStop(black.color, 255f, Math.min(1f, black.alpha)))
        }
    }

    protected fun isUsingDefaultGradient(): Boolean = useDefaultGradient

    fun getCoverGradient(): ArrayList<ColorStop> = getGradient()

    protected fun getGradient(): ArrayList<ColorStop> = _coverGradient

    protected fun invalidate() {
        validationThread.invalidate()
    }

    /**
     * Unlike setGradient and setDefaultGradient, this also schedules a new validation.
     */
    fun disableDefaultGradient() {
        useDefaultGradient = false
        invalidate()
    }

    protected fun setDefaultGradient(useDefault: Boolean) {
        useDefaultGradient = useDefault
    }

    /**
     * Forwards to setStopAlpha with full alpha; setStopIndexFull below uses setGradientAlpha
     * instead.
     */
    fun setStopIndex(index: Int) {
        setStopAlpha(index, 1f)
    }

    fun setGradient(gradient: ArrayList<ColorStop>) {
        setCoverGradient(gradient)
        useDefaultGradient = false
    }

    fun setStopIndexFull(index: Int) {
        setGradientAlpha(index, 1f)
    }

    protected fun setCoverGradient(gradient: ArrayList<ColorStop>) {
        _coverGradient = gradient
    }

    protected abstract fun doValidate()
    abstract fun setStopAlpha(i: Int, alpha: Float)
    abstract fun setStopSize(i: Int, size: Int)
    abstract fun setStopRange(i: Int, a: Float, b: Float)
    abstract fun setGradientAlpha(i: Int, alpha: Float)
}
