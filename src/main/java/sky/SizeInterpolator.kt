package sky

import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.LinearInterpolator2

/**
 * Apparent sun size factor by elevation in degrees: the low sun looks larger.
 */
class SizeInterpolator : LinearInterpolator2(
    arrayOf(
        InterpolationPoint(-1f, 1.3f),
        InterpolationPoint(0f, 1.25f),
        InterpolationPoint(10f, 1.05f),
        InterpolationPoint(30f, 1f)
    )
)
