/*
 * Blends two Int values linearly, truncating toward zero: 1 to 4 at 0.5 gives 2.
 */
package rs.lib.mp.interpolator

class IntInterpolator(input: Array<InterpolationPoint>) : Interpolator2(input) {
    override fun doInterpolate(fraction: Float, y1: Any, y2: Any): Any {
        return ((y1 as Int) + ((y2 as Int) - y1) * fraction).toInt()
    }
}
