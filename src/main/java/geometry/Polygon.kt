package geometry

import rs.lib.mp.pixi.Rect2

/**
 * A closed outline given as x, y pairs; bounds is null for an empty outline.
 */
class Polygon(val points: FloatArray) {
    val bounds: Rect2?
        get() {
            if (points.size < 2) return null
            var minX = points[0]
            var maxX = points[0]
            var minY = points[1]
            var maxY = points[1]
            var i = 2
            while (i + 1 < points.size) {
                minX = minOf(minX, points[i])
                maxX = maxOf(maxX, points[i])
                minY = minOf(minY, points[i + 1])
                maxY = maxOf(maxY, points[i + 1])
                i += 2
            }
            return Rect2(minX, minY, maxX - minX, maxY - minY)
        }

    /**
     * Even-odd rule: a ray from the point crosses the outline an odd number of times when inside.
     */
    fun contains(x: Float, y: Float): Boolean {
        val n = points.size / 2
        var inside = false
        var j = n - 1
        for (i in 0 until n) {
            val xi = points[2 * i]
            val yi = points[2 * i + 1]
            val xj = points[2 * j]
            val yj = points[2 * j + 1]
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside
            }
            j = i
        }
        return inside
    }
}
