/*
 * Checks TimeUtils' text formats and local-time arithmetic on one fixed instant. The offsets
 * passed to the local-time helpers are in hours.
 */
package time

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TimeUtilsTest {
    @Test
    fun textRoundTripsAndUnsetTime() {
        val t = 1709296200000L // 2024-03-01T12:30:00 GMT
        assertEquals("2024-03-01T12:30:00", TimeUtils.formatTime(t))
        assertEquals(t, TimeUtils.parseTime(TimeUtils.formatTime(t)))
        assertEquals(t, TimeUtils.parseTimestamp("2024-03-01T12:30:00Z"))
        // The +03:00 offset is taken off: 15:30 at +03:00 is 12:30 GMT.
        assertEquals(t, TimeUtils.parseTime("2024-03-01T15:30:00+03:00"))
        // parseDate gives midnight GMT, which is 12.5 h (45,000,000 ms) before 12:30.
        assertEquals(t - 45000000L, TimeUtils.parseDate("2024-03-01"))
        // 0 is the unset time: it formats to null, and null or bad text parses back to 0.
        assertNull(TimeUtils.formatTime(0L))
        assertEquals(0L, TimeUtils.parseTime(null))
        assertEquals(0L, TimeUtils.parseTime("soon"))
    }

    @Test
    fun localTimeFields() {
        val gmt = 1709296200000L // Friday 2024-03-01 12:30 GMT
        // Adding 12.5 h to Friday 12:30 crosses midnight.
        val local = TimeUtils.toLocalTime(gmt, 12.5f) // Saturday 01:00
        assertEquals(gmt, TimeUtils.localToGmt(local, 12.5f))
        assertEquals(1, TimeUtils.hourOfDay(local))
        // Saturday is 7, so weeks are counted from Sunday as 1.
        assertEquals(7, TimeUtils.dayOfWeek(local))
        // One day apart, because the local time and the GMT time fall on different dates.
        assertEquals(1L, TimeUtils.getDaysBetween(local, gmt))
        assertEquals(local - 3600000L, TimeUtils.startOfDay(local))
        // March gives 2, so months are counted from 0.
        assertEquals(2, TimeUtils.getMonth(local))
    }
}
