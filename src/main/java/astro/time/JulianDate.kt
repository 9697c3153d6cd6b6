/*
 * Converts epoch milliseconds into a modified Julian date for astronomy code. setTime splits the
 * time into a calendar date and a time of day, recomputes the date only when the day number
 * changes, and skips calls within the same second. getJulianDate combines these fields and caches
 * the result until setTime or invalidate clears it. The companion adds sidereal time and
 * truncation toward zero.
 */
package astro.time

import time.TimeUtils
import kotlin.math.ceil
import kotlin.math.floor

 class JulianDate(time: Long) {
    var dayNumber = 0
        private set
    private var lastSecond: Long = 0
    private var year = 0.0
    private var month = 0.0
    var offset = 0.0
    private var hours = 0.0
    private var minutes = 0.0
    private var seconds = 0.0
    private var cachedJulianDate = 0.0

    // Modified Julian date of the current time, cached until the time changes or invalidate() is called
    fun getJulianDate(): Double {
        if (!cachedJulianDate.isNaN()) return cachedJulianDate
        var y = year
        var m = month
        // Years start in March here: January and February count as months 13 and 14 of the
        // previous year. For example, January 2000 uses y = 1999 and m = 13.
        if (m <= 2) {
            y -=  1
            m += 12
        }
        val a = truncate(y / 400.0)
        val b = truncate(y / 100.0)
        val c = truncate(y / 4.0)
        var d = y * 365 - 679004
        d += a
        d -= b
        d += c
        // This adds truncate(30.6001 * (m + 1)) days for the month; for m = 3 it gives 122.
        d += truncate(306001 * (m + 1) / 10000)
        // offset holds the day of the month, so the date part ends on that day.
        d += offset
        var t = hours
        t += minutes / 60.0
        t += seconds / 3600.0
        val days = d + t / 24.0
        cachedJulianDate = days
        return days
    }

    fun invalidate() {
        cachedJulianDate = Double.NaN
    }

    fun setTime(time: Long) {
        val second = time / 1000
        // Calls within the same whole second return early and keep the cached date.
        if (lastSecond == second) return
        lastSecond = second
        // For time = 90061000, dayNumber is 1, and the remainders below give hours 1, minutes 1
        // and seconds 1.
        val dayNumber = (time / 86400000L).toInt()
        if (this.dayNumber != dayNumber) {
            this.dayNumber = dayNumber
            year = TimeUtils.getYear(time).toDouble()
            // 1 is added to getMonth, so months are counted from 1 in the formula.
            month = TimeUtils.getMonth(time) + 1.0
            offset = TimeUtils.getDayOfMonth(time).toDouble()
        }
        var t = time % 86400000L
        hours = (t / 3600000L).toDouble()
        t -= (hours * 3600000L).toLong()
        minutes = (t / 60000L).toDouble()
        t -= (minutes * 60000L).toLong()
        seconds = (t / 1000L).toDouble()
        cachedJulianDate = Double.NaN
    }

    override fun toString(): String {
        val b = StringBuilder()
        b.append(year)
        b.append("-")
        b.append(month)
        b.append("-")
        b.append(offset)
        b.append(" ")
        b.append(hours)
        b.append(" ")
        if (minutes < 10) b.append("0")
        b.append(minutes)
        return b.toString()
    }

    companion object AstroMath {
        private fun mod(a: Double, b: Double): Double {
            // The result takes the sign of a, so mod(-1.0, 86400.0) is -1.0, not 86399.0.
            return b * (a / b - truncate(a / b))
        }

        // Greenwich mean sidereal time in radians for a modified Julian date
        fun siderealTime(jdUT: Double): Double {
            // d is the date's midnight; the fractional part jdUT - d supplies the time of day in
            // seconds.
            val d = floor(jdUT)
            val t = (jdUT - 51544.5) / 36525.0
            return 7.27220521664304e-05 * mod((d - 51544.5) / 36525.0 * 8.640184812866E06 + 24110.54841 + (jdUT - d) * 86400.0 * 1.0027379093 + (0.093104 - 6.2e-06 * t) * t * t, 86400.0)
        }

        fun truncate(value: Double): Double {
            // Rounds toward zero: 2.7 gives 2.0 and -2.7 gives -2.0.
            return if (value < 0) ceil(value) else floor(value)
        }
    }

    init {
        // A zero time skips setTime and leaves the date and time fields at zero.
        if (time != 0L) setTime(time)
    }
}
