/*
 * Blends two Float values linearly: y1 + (y2 - y1) * fraction.
 */
package rs.lib.mp.interpolator

open class LinearInterpolator2(input: Array<InterpolationPoint>) : Interpolator2(input) {
    override fun doInterpolate(fraction: Float, y1: Any, y2: Any): Any {
        return (y1 as Float) + ((y2 as Float) - y1) * fraction
    }
}
