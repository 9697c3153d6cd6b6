package app.precip

import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.LinearInterpolator2

/**
 * The alpha of rain by the sky's lightness (0 dark .. 1 light): light streaks stand out less
 * against a bright sky and fade into a dark one.
 */
class RainAlphaMap : LinearInterpolator2(
    arrayOf(
        InterpolationPoint(0f, 0.25f),
        InterpolationPoint(0.3f, 0.6f),
        InterpolationPoint(0.7f, 0.5f),
        InterpolationPoint(1f, 0.4f)
    )
)
