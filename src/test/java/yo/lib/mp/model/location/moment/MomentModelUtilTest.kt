/*
 * Checks MomentModelUtil's sunrise and sunset times against known clock times, allowing 4 minutes
 * either way, with offsets measured from the start of the given day. In the polar cases,
 * findSunCrossing must return null when the sun never crosses the horizon. findDayLength must
 * return a full 86,400,000 ms under midnight sun and 0 in polar night.
 */
package yo.lib.mp.model.location.moment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import time.TimeUtils

class MomentModelUtilTest {
    private val minute = 60000.0

    @Test
    fun sunriseSunsetAndDayLengthOfLondonAndTheArctic() {
        // London, 21 June 2026, British summer time: sunrise 04:43, sunset 21:21
        val day = TimeUtils.parseTime("2026-06-21T00:00:00")
        val rise = MomentModelUtil.findSunCrossing(51.51, -0.13, 1f, day, true)!!
        val set = MomentModelUtil.findSunCrossing(51.51, -0.13, 1f, day, false)!!
        assertEquals((4 * 60 + 43) * minute, (rise - day).toDouble(), 4 * minute)
        assertEquals((21 * 60 + 21) * minute, (set - day).toDouble(), 4 * minute)
        // Tromsø: midnight sun in June, polar night in December
        assertNull(MomentModelUtil.findSunCrossing(69.65, 18.96, 2f, day, true))
        assertEquals(86400000L, MomentModelUtil.findDayLength(69.65, 18.96, 2f, day))
        assertEquals(0L, MomentModelUtil.findDayLength(69.65, 18.96, 1f, TimeUtils.parseTime("2026-12-21T00:00:00")))
    }
}
