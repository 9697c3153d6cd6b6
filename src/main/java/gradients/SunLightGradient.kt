package gradients

import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.LinearInterpolator2

/**
 * Light level (0..1) by sun elevation in degrees: full light from 15 degrees up, a floor at night.
 */
class SunLightGradient : LinearInterpolator2(
    arrayOf(
        InterpolationPoint(-18f, 0.12f),
        InterpolationPoint(-12f, 0.15f),
        InterpolationPoint(-6f, 0.3f),
        InterpolationPoint(-2f, 0.55f),
        InterpolationPoint(0f, 0.7f),
        InterpolationPoint(5f, 0.9f),
        InterpolationPoint(15f, 1f)
    )
)
