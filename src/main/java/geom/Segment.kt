package geom

import rs.lib.mp.pixi.MutablePoint
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * A straight line from start to end (a plane's flight path and its extended bounds).
 */
class Segment(x0: Float, y0: Float, x1: Float, y1: Float) {
    val start = MutablePoint(x0, y0)
    val end = MutablePoint(x1, y1)

    fun setStart(x: Float, y: Float) {
        start.x = x
        start.y = y
    }

    fun setEnd(x: Float, y: Float) {
        end.x = x
        end.y = y
    }

    fun dx(): Float = end.x - start.x

    fun dy(): Float = end.y - start.y

    fun length(): Float = sqrt(dx() * dx() + dy() * dy())

    /**
     * Direction from start to end in degrees, -180..180.
     */
    fun angle(): Float = Math.toDegrees(atan2(dy(), dx()).toDouble()).toFloat()
}
