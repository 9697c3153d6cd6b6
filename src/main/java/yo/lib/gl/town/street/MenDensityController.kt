/*
 * Maps the local real hour of the context's moment to a street density between 1/12 at night and 1
 * at the commute peaks, unless debugDensity overrides it.
 */
package yo.lib.gl.town.street

import landscape2.LandscapeContext
import rs.lib.mp.interpolator.InterpolationPoint
import rs.lib.mp.interpolator.LinearInterpolator2

class MenDensityController(val context: LandscapeContext) {
    /**
     * NaN means no override; any other value is returned as it is.
     */
    var debugDensity = Float.NaN

    /**
     * Returns value between 0(rare) and 1(dense).
     */
    fun findCurrentDensity(): Float {
        if (!debugDensity.isNaN()) return debugDensity
        val moment = context.moment
        val h = moment.localRealHour
        // Hours between nodes take a value between their neighbours; for example, hour 7.5 falls
        // between 1/3 and 1. Hours 8 to 9 and 18 to 19 give the peak of 1.
        return ourDensityInterpolator.get(h) as Float
    }

    companion object {
        private val ourDensityInterpolator = LinearInterpolator2(
            arrayOf(
                InterpolationPoint(0f, 1 / 12f), // night
                InterpolationPoint(7f, 1 / 3f), // morning
                InterpolationPoint(8f, 1f), // go to work
                InterpolationPoint(9f, 1f), // go to work
                InterpolationPoint(10f, 0.5833333f), // day
                InterpolationPoint(17f, 0.5833333f), // day
                InterpolationPoint(18f, 1f), // go home
                InterpolationPoint(19f, 1f),
                InterpolationPoint(21f, 0.75f),
                InterpolationPoint(22f, 0.41666666f),
                InterpolationPoint(23f, 1f / 6f)
            )
        )
    }

}
