package sky

import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.LinearInterpolator2

/**
 * Scale of the sun's crown by the sun's elevation in degrees: small in the thick air at the
 * horizon, full when the sun stands high.
 */
class ScaleCurve : LinearInterpolator2(
    arrayOf(
        InterpolationPoint(-1f, 0.5f),
        InterpolationPoint(5f, 0.8f),
        InterpolationPoint(20f, 1f)
    )
)
