/*
 * Computes a texture offset that scrolls a cloud texture over time. setSpeed, setViewportSize and
 * setTextureSize store new inputs and, when something changes, call recalculate. recalculate turns
 * texture size and speed into a period per axis, swaps the axes when the view is landscape (width
 * >= height), shifts the stored offsets so the picture does not jump, then calls advanceOffset.
 * advanceOffset wraps the position into [0, 1) and writes it to the array getUvOffset returns.
 * Nothing is computed until setTextureSize has run.
 */
package clouds

import app.bridge.BuildFlags
import core.Clock
import math.FloatUtils
import rs.lib.mp.pixi.FloatPoint
import rs.lib.mp.pixi.MutablePoint
import kotlin.math.floor

class CloudScroller {
    private lateinit var textureSize: FloatPoint
    private var viewWidth = 0
    private var viewHeight = 0
    private var speedX = 0f
    private var speedY = 0f
    private val speed = MutablePoint(0f, 0f)
    private var pixelSpeed = MutablePoint(0f, 0f)
    private var offsetX = 0.0
    private var offsetY = 0.0
    /**
     * getUvOffset returns this same array, so callers see each update; only slots 0 and 1 are
     * written.
     */
    private val uvOffset = floatArrayOf(0f, 0f, 0f, 0f)

    private fun recalculate() {
        // Nothing can be computed until setTextureSize has run once.
        if (!::textureSize.isInitialized) return
        val vx = speed.x
        val vy = speed.y
        val isLandscape = viewWidth >= viewHeight
        val denX = if (isLandscape) textureSize.y else textureSize.x
        val denY = if (isLandscape) textureSize.x else textureSize.y
        // A period, not a velocity: a texture of 512 at speed 2 gives 512 / 2 * 1000 = 256000.
        // Division by zero gives infinity, which takeIf throws away for 0.
        speedX = (denX.toInt() / vx * 1000f).takeIf { vx != 0f } ?: 0f
        speedY = (denY.toInt() / vy * 1000f).takeIf { vy != 0f } ?: 0f
        val now = Clock.getTimeMs().toDouble()
        val msPerFrame = BuildFlags.msPerFrame.toDouble()
        // The clock time divided by the frame length: an absolute frame count, not the time since
        // the last call.
        val dt = (now / msPerFrame).toLong()
        // keep the current offset continuous when the speed changes
        offsetX += if (pixelSpeed.x == 0f) 0.0 else dt.toDouble() / pixelSpeed.x.toDouble()
        offsetY += if (pixelSpeed.y == 0f) 0.0 else dt.toDouble() / pixelSpeed.y.toDouble()
        val kx = if (speedX == 0f) 0.0 else dt.toDouble() / speedX.toDouble()
        val ky = if (speedY == 0f) 0.0 else dt.toDouble() / speedY.toDouble()
        offsetX -= kx
        offsetY -= ky
        // Stores the new periods for advanceOffset; a period of 0 means that axis stands still.
        pixelSpeed = MutablePoint(speedX, speedY)
        advanceOffset(dt)
    }

    fun getUvOffset(): FloatArray = uvOffset

    fun setSpeed(vx: Float, vy: Float) {
        if (FloatUtils.isEqual(speed.x, vx) && FloatUtils.isEqual(speed.y, vy)) return
        speed.x = vx
        speed.y = vy
        recalculate()
    }

    fun setViewportSize(width: Int, height: Int) {
        if (viewWidth == width && viewHeight == height) return
        viewWidth = width
        viewHeight = height
        recalculate()
    }

    fun setTextureSize(width: Int, height: Int) {
        if (!::textureSize.isInitialized) {
            textureSize = FloatPoint(width.toFloat(), height.toFloat())
        } else {
            textureSize.x = width.toFloat()
            textureSize.y = height.toFloat()
        }
        recalculate()
    }

    fun advanceOffset(dt: Long) {
        val isLandscape = viewWidth >= viewHeight
        // dt must be in the same frame-count units recalculate uses, or the rebased offsets no
        // longer line up.
        var x = (if (pixelSpeed.x == 0f) 0.0 else dt.toDouble() / pixelSpeed.x.toDouble()) + offsetX
        var y = (if (pixelSpeed.y == 0f) 0.0 else dt.toDouble() / pixelSpeed.y.toDouble()) + offsetY
        // Keeps only the fraction, also for negatives: -0.25 becomes 0.75.
        x -= floor(x)
        y -= floor(y)
        // Landscape swaps the axes and negates both; portrait negates only x.
        if (isLandscape) {
            uvOffset[0] = -y.toFloat()
            uvOffset[1] = -x.toFloat()
        } else {
            uvOffset[0] = -x.toFloat()
            uvOffset[1] = y.toFloat()
        }
    }
}
