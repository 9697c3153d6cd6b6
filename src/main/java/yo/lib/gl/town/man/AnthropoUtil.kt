package yo.lib.gl.town.man

import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.LinearInterpolator2

/**
 * Child proportions by age in years, relative to a grown-up (1 from 18 years on): the height of
 * the whole figure, and the size of the head, which grows less than the body.
 */
object AnthropoUtil {
    private val heightByAge = LinearInterpolator2(
        arrayOf(
            InterpolationPoint(0f, 0.29f),
            InterpolationPoint(2f, 0.5f),
            InterpolationPoint(6f, 0.67f),
            InterpolationPoint(10f, 0.79f),
            InterpolationPoint(14f, 0.92f),
            InterpolationPoint(18f, 1f)
        )
    )

    private val headByAge = LinearInterpolator2(
        arrayOf(
            InterpolationPoint(0f, 0.64f),
            InterpolationPoint(2f, 0.8f),
            InterpolationPoint(6f, 0.9f),
            InterpolationPoint(10f, 0.95f),
            InterpolationPoint(18f, 1f)
        )
    )

    @JvmStatic
    fun getInfantScaleForAge(age: Float): Float {
        return heightByAge[age] as Float
    }

    @JvmStatic
    fun getInfantHeadScaleForAge(age: Float): Float {
        return headByAge[age] as Float
    }
}
