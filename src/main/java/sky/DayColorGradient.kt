package sky

import gradients.ColorInterpolator
import rs.lib.mp.interpolator.InterpolationPoint

/**
 * Fog colour by day, by sun elevation in degrees: warm near sunrise and sunset, grey-white by day.
 */
class DayColorGradient : ColorInterpolator(
    arrayOf(
        InterpolationPoint(-10f, 0x2b3145),
        InterpolationPoint(-3f, 0x8c6f7a),
        InterpolationPoint(0f, 0xe8a37e),
        InterpolationPoint(5f, 0xd6dde3),
        InterpolationPoint(15f, 0xe6ecf0)
    )
)
