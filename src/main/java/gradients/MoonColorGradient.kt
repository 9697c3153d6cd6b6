package gradients

import rs.lib.mp.interpolator.InterpolationPoint

/**
 * Colour of moonlight by moon elevation in degrees; a high moon lights a little more.
 */
class MoonColorGradient : ColorInterpolator(
    arrayOf(
        InterpolationPoint(-5f, 0x1c2340),
        InterpolationPoint(0f, 0x2b3558),
        InterpolationPoint(10f, 0x45507a),
        InterpolationPoint(30f, 0x56618c)
    )
)
