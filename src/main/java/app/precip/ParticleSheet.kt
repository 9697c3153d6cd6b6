package app.precip

import kotlin.math.sqrt
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.PixiTexture

/**
 * Base for full-screen particle sheets. Density and size changes drop the buffers. Enable and
 * visibility changes only request a rebuild.
 */
abstract class ParticleSheet(protected val texture: PixiTexture) : GlDisplayObject() {
    private var sheetSize = 0
    private var visible = true
    private var enabled = true
    protected var myDpiScale = 1f
    private var density = 1f
    var wind = 0f
    var isPlay = false
    fun setDensity(value: Float) {
        // A rebuild regenerates every particle, so it is skipped when the density is unchanged.
        if (density == value) return
        density = value
        resetBuffers()
    }

    fun getDensity(): Float {
        return density
    }

    protected fun getSize(): Int {
        return sheetSize
    }

    /**
     * Switches particle generation on or off while the sheet itself stays visible.
     */
    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        invalidate()
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    override fun setVisible(value: Boolean) {
        // Becoming visible requests a build, because subclasses skip geometry work while hidden.
        if (visible == value) return
        visible = value
        super.setVisible(value)
        if (value) invalidate()
    }

    /**
     * width and height represent the box where particles are generated in
     */
    fun setSize(width: Int, height: Int) {
        // we need our sheet size being larger when rotation applied
        var size = sqrt((width * width + height * height).toDouble()).toInt()

        // The diagonal is used: a 300 by 400 box gives a 500 square, which still covers the box at
        // any rotation.
        if (sheetSize == size) return
        sheetSize = size
        resetBuffers()
    }

    protected fun invalidate() {
        onInvalidate()
    }

    private fun resetBuffers() {
        clearBuffers()
    }

    protected abstract fun onInvalidate()
    protected abstract fun clearBuffers()

    companion object {
        /** Indices are 16-bit, so at most 65536 vertices, four a particle, can be addressed. */
        const val MAX_PARTICLES = 65536 / 4

        // Rounds up to a power of two: 5 gives 8, 8 stays 8, 0 gives 0. The initial decrement
        // keeps exact powers from doubling.
        fun nextPowerOfTwo(v: Int): Int {
            var v = v
            v--
            v = v or (v shr 1)
            v = v or (v shr 2)
            v = v or (v shr 4)
            v = v or (v shr 8)
            v = v or (v shr 16)
            v++
            return v
        }
    }
}
