/*
 * Abstract rainbow arc whose radius, band width and start and end angles make the subclass redraw,
 * but only when a value actually changes.
 */
package app.landscape.rainbow

import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.PixiTexture
import kotlin.math.PI

/**
 * Base class for a rainbow arc drawn with the given texture.
 */
abstract class RainbowShape(protected val texture: PixiTexture) : GlDisplayObject() {
    var radius = 300f
        set(value) {
            if ( field == value) return
            field = value
            invalidateShape()
        }

    var width = 150f
        set(value) {
            if ( field == value) return
            field = value
            invalidateShape()
        }

    /**
     * The defaults span -π to 0, half a circle.
     */
    protected var startAngle: Float = -PI.toFloat()
        private set
    protected var endAngle: Float = 0.0f
        private set
    protected var angularSpread: Float = 10 * PI.toFloat() / 180
        private set

    fun setAngles(startAngle: Float, endAngle: Float) {
        if (this.startAngle == startAngle && this.endAngle == endAngle) {
            return
        }
        this.startAngle = startAngle
        this.endAngle = endAngle
        invalidateShape()
    }

    protected fun invalidateShape() {
        // Redraws at once rather than deferring, so setting radius and then width draws twice.
        redraw()
    }

    abstract fun redraw()
}
