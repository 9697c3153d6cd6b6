package gradients

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.Interpolator2

/**
 * Piecewise 0xRRGGBB colour lookup: between two points the channels are blended.
 */
open class ColorInterpolator(input: Array<InterpolationPoint>) : Interpolator2(input) {
    override fun doInterpolate(fraction: Float, y1: Any, y2: Any): Any {
        return ColorUtil.mix(y1 as Int, y2 as Int, fraction)
    }
}
