package yo.lib.gl.effects.water.animated

import gradients.ColorInterpolator
import rs.lib.mp.interpolator.InterpolationPoint

/**
 * Colour of open sea water by wind speed in m/s: calm water is a clear blue, and it turns to a
 * duller grey-green as the wind roughens it.
 */
class WindToWaterColorInterpolatorForSea : ColorInterpolator(
    arrayOf(
        InterpolationPoint(0f, 0x007da8),
        InterpolationPoint(4f, 0x0f7a9c),
        InterpolationPoint(8f, 0x3d7f8c),
        InterpolationPoint(14f, 0x5f807f)
    )
)
