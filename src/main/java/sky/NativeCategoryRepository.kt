package sky

import gradients.ColorInterpolator
import rs.lib.mp.interpolator.InterpolationPoint

/**
 * Colour of the sun's disc by its altitude in degrees: deep orange at the horizon, white above.
 */
class NativeCategoryRepository : ColorInterpolator(
    arrayOf(
        InterpolationPoint(-1f, 0xff6a2a),
        InterpolationPoint(2f, 0xff9a4a),
        InterpolationPoint(8f, 0xffe0b0),
        InterpolationPoint(20f, 0xffffff)
    )
)
