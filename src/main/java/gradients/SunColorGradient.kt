package gradients

import rs.lib.mp.interpolator.InterpolationPoint

/**
 * Colour of the light that the sun casts, by sun elevation in degrees: dark blue at night,
 * orange at sunrise and sunset, white by day.
 */
class SunColorGradient : ColorInterpolator(
    arrayOf(
        InterpolationPoint(-18f, 0x1c2340),
        InterpolationPoint(-12f, 0x2b3558),
        InterpolationPoint(-6f, 0x4f5a85),
        InterpolationPoint(-2f, 0xb07a70),
        InterpolationPoint(0f, 0xff9e5e),
        InterpolationPoint(4f, 0xffd29a),
        InterpolationPoint(10f, 0xfff2dc),
        InterpolationPoint(25f, 0xffffff)
    )
)
