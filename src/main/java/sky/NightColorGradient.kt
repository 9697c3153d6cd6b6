package sky

import gradients.ColorInterpolator
import rs.lib.mp.interpolator.InterpolationPoint

/**
 * Fog colour at night, by sun elevation in degrees: darkest in deep night, lighter toward dawn.
 */
class NightColorGradient : ColorInterpolator(
    arrayOf(
        InterpolationPoint(-18f, 0x10131c),
        InterpolationPoint(-6f, 0x262c3d),
        InterpolationPoint(0f, 0x4f5666),
        InterpolationPoint(6f, 0x9daab2)
    )
)
