package app.water

import gl.FrameBuffer
import particles.Vector4
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiTexture
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Ripples on a square height field of size x size cells, stepped 60 times a second with the wave
 * equation: each cell moves toward twice the mean of its four neighbours minus its previous
 * height, times damping. Rain drops land at random cells, as many a second as the rain density
 * asks; a touch keeps the water pressed down under the finger while it is held. The rain field
 * tiles the surface, so it wraps at the edges; the touch field covers the layer once and its edges
 * absorb (absorbEdges). The heights are the data of heightTexture (one byte a cell, 127 is flat)
 * for the water shader; the frame buffer of the layer is not needed for this.
 */
class RippleSimulation {
    enum class RippleType { RAIN, TOUCH }

    private var size = 0
    private var absorbEdges = false
    private var current = FloatArray(0)
    private var previous = FloatArray(0)
    private var texture: PixiTexture? = null
    private var bytes = ByteArray(0)
    private var damping = 0.98f
    private var radius = 1f
    private var strength = 1f
    private var scale = 1f
    private var rainDensity = -100f
    private var stepTime = 0f
    private var nextId = 0
    private var touchId = -1
    private val touchPoint = MutablePoint()
    private val touchParams = Vector4()
    private var level = 0f
    private val random = java.util.Random()

    fun init(renderer: MpPixiRenderer, fbo: FrameBuffer, size: Int, absorbEdges: Boolean, type: RippleType) {
        this.size = size
        this.absorbEdges = absorbEdges
        current = FloatArray(size * size)
        previous = FloatArray(size * size)
        bytes = ByteArray(size * size) { FLAT }
        texture = PixiTexture(renderer.textureManager, size, size, 1, bytes, 1)
    }

    fun setDamping(value: Float) {
        damping = value
    }

    /** Drop radius: in cells for RAIN, in shares of the layer's width for TOUCH. */
    fun setRadius(value: Float) {
        radius = value
    }

    fun setStrength(value: Float) {
        strength = value
    }

    /** Height over width of the layer: the square field is stretched over it, so a touch ring is drawn taller in cells to stay round. */
    fun setScale(value: Float) {
        scale = value
    }

    fun computeScale(layer: WaterLayer): Float {
        val w = layer.landscapeView.landWidth.toFloat()
        return if (w <= 0f) 1f else layer.landscapeView.landHeight / w
    }

    /** Rain drops per cell per second; a negative density brings no rain. */
    fun setRainDensity(value: Float) {
        rainDensity = value
    }

    fun nextTouchId(): Int = ++nextId

    /** point is in shares of the layer's width and height, which map onto the field's columns and rows. */
    fun touch(layer: WaterLayer, point: MutablePoint, id: Int) {
        touchId = id
        touchPoint.set(point.x, point.y)
        touchParams.setX(point.x)
        touchParams.setY(point.y)
        touchParams.setZ(radius)
    }

    fun endTouch(id: Int) {
        if (id != touchId) return
        touchId = -1
        touchParams.setZ(0f)
    }

    /** Last touch point in x and y, and in z the touch radius while a touch is held (else 0). */
    fun touchParams(): Vector4 = touchParams

    /** How rough the field is: the root mean square of its heights, up to 1. */
    fun level(): Float = level

    fun heightTexture(): PixiTexture = checkNotNull(texture)

    fun update(deltaTime: Float, elapsedTime: Float, isPlay: Boolean) {
        if (!isPlay || size == 0) return
        stepTime += deltaTime
        while (stepTime >= STEP) {
            stepTime -= STEP
            if (rainDensity > 0f) {
                // Whole drops come at random; the fraction left over is a chance of one more
                val expected = rainDensity * size * size * STEP * RAIN_SCALE
                var n = expected.toInt()
                if (random.nextFloat() < expected - n) n++
                repeat(n) { drop(random.nextInt(size), random.nextInt(size), radius, radius, strength) }
            }
            if (touchId != -1) {
                drop((touchPoint.x * size).toInt(), (touchPoint.y * size).toInt(), radius * size, radius * size / scale, strength)
            }
            step()
        }
        for (i in bytes.indices) bytes[i] = (FLAT + (current[i] * 127).coerceIn(-127f, 127f)).toInt().toByte()
    }

    /** Presses the water down to depth (less toward the rim) over an ellipse of radii rx, ry cells. */
    private fun drop(cx: Int, cy: Int, rx: Float, ry: Float, depth: Float) {
        val rxi = max(1, rx.toInt())
        val ryi = max(1, ry.toInt())
        for (dy in -ryi..ryi) for (dx in -rxi..rxi) {
            val fx = dx.toFloat() / rxi
            val fy = dy.toFloat() / ryi
            val d = sqrt(fx * fx + fy * fy)
            if (d > 1f) continue
            val i = index(cx + dx, cy + dy)
            if (i >= 0) current[i] = min(current[i], -depth * (1f - d))
        }
    }

    private fun step() {
        val next = previous
        var sum = 0f
        for (y in 0 until size) for (x in 0 until size) {
            val i = y * size + x
            val around = height(x - 1, y) + height(x + 1, y) + height(x, y - 1) + height(x, y + 1)
            val h = (around / 2f - previous[i]) * damping
            next[i] = h
            sum += h * h
        }
        previous = current
        current = next
        level = min(sqrt(sum / (size * size)), 1f)
    }

    private fun height(x: Int, y: Int): Float {
        val i = index(x, y)
        return if (i < 0) 0f else current[i]
    }

    /** -1 outside an absorbing field; a wrapping field continues on the other side. */
    private fun index(x: Int, y: Int): Int {
        if (absorbEdges) {
            if (x < 0 || y < 0 || x >= size || y >= size) return -1
            return y * size + x
        }
        return Math.floorMod(y, size) * size + Math.floorMod(x, size)
    }

    fun dispose() {
        texture?.dispose()
        texture = null
        size = 0
    }

    private companion object {
        const val STEP = 1f / 60f
        const val FLAT: Byte = 127
        // Rain density counts drops on a square metre; a cell is about a centimetre wide
        const val RAIN_SCALE = 1e-4f
    }
}
