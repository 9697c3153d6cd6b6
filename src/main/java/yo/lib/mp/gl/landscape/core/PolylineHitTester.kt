/*
 * Checks a point against a polyline: returns true when the point's y is greater than the line's y
 * at that x, in any segment whose x range contains it.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.MutablePoint

class PolylineHitTester(private val points: Array<MutablePoint>) {
    fun isAboveCurve(target: MutablePoint): Boolean {
        var previous: MutablePoint? = null
        for (point in points) {
            if (previous != null && target.x >= previous.x && target.x <= point.x) {
                // Linear interpolation: for a segment from (0,10) to (10,30) and x=5 this gives 10
                // + 5*20/10 = 20, so a target y of 25 returns true.
                val expectedY = previous.y + (target.x - previous.x) * (point.y - previous.y) / (point.x - previous.x)
                if (target.y > expectedY) {
                    return true
                }
            }
            previous = point
        }
        return false
    }
}
