package gradients

import rs.lib.mp.interpolator.InterpolationPoint

/**
 * Colour of the clear sky by sun elevation in degrees: night blue, dusk violet, sunset orange, day blue.
 */
class DaySkyGradient : ColorInterpolator(
    arrayOf(
        InterpolationPoint(-18f, 0x0b1026),
        InterpolationPoint(-12f, 0x1b2445),
        InterpolationPoint(-6f, 0x3a4a78),
        InterpolationPoint(-2f, 0x8a6f8f),
        InterpolationPoint(0f, 0xe39a6b),
        InterpolationPoint(3f, 0xf3c28a),
        InterpolationPoint(8f, 0x9cc3e6),
        InterpolationPoint(20f, 0x6fa8dc),
        InterpolationPoint(45f, 0x5b9bd5)
    )
)
