package sky

import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.LinearInterpolator2

/**
 * Moon glow strength (0..1) by the moon's mapped elevation: none below the horizon, full when high.
 */
class GlowInterpolator : LinearInterpolator2(
    arrayOf(
        InterpolationPoint(0f, 0f),
        InterpolationPoint(2f, 0.5f),
        InterpolationPoint(8f, 1f)
    )
)
