package yo.lib.mp.model.location

import java.util.Calendar
import java.util.TimeZone

/**
 * The notable dates that the landscapes and guides mark: 1 Halloween, 2 Valentine's Day,
 * 4 Easter (Sunday and Monday; the Orthodox date in CIS countries), 5 the national day of the
 * USA. Dates are local times in ms, read in UTC.
 */
object NotableDates {
    const val HALLOWEEN = 1
    const val VALENTINE = 2
    const val EASTER = 4
    const val INDEPENDENCE_DAY = 5

    @JvmStatic
    fun isNotableDate(localTime: Long, id: Int, isUsa: Boolean, isCis: Boolean): Boolean {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.timeInMillis = localTime
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        return when (id) {
            HALLOWEEN -> month == Calendar.OCTOBER && day == 31
            VALENTINE -> month == Calendar.FEBRUARY && day == 14
            EASTER -> {
                val easter = easterSunday(c.get(Calendar.YEAR), isCis)
                val dayOfYear = c.get(Calendar.DAY_OF_YEAR)
                dayOfYear == easter || dayOfYear == easter + 1
            }
            INDEPENDENCE_DAY -> isUsa && month == Calendar.JULY && day == 4
            else -> false
        }
    }

    /**
     * The day of the year (1-based, Gregorian calendar) of Easter Sunday: the Western date by the
     * Gregorian computus, the Orthodox one by the Julian computus moved to the Gregorian calendar.
     */
    @JvmStatic
    fun easterSunday(year: Int, orthodox: Boolean): Int {
        val month: Int
        val day: Int
        if (orthodox) {
            val a = year % 4
            val b = year % 7
            val d = (19 * (year % 19) + 15) % 30
            val e = (2 * a + 4 * b - d + 34) % 7
            val julianMonth = (d + e + 114) / 31
            val julianDay = (d + e + 114) % 31 + 1
            // The Julian calendar runs behind by 13 days in 1900..2099.
            val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            c.clear()
            c.set(year, julianMonth - 1, julianDay)
            c.add(Calendar.DAY_OF_MONTH, 13)
            return c.get(Calendar.DAY_OF_YEAR)
        } else {
            val a = year % 19
            val b = year / 100
            val cc = year % 100
            val d = b / 4
            val e = b % 4
            val f = (b + 8) / 25
            val g = (b - f + 1) / 3
            val h = (19 * a + b - d - g + 15) % 30
            val i = cc / 4
            val k = cc % 4
            val l = (32 + 2 * e + 2 * i - h - k) % 7
            val m = (a + 11 * h + 22 * l) / 451
            month = (h + l - 7 * m + 114) / 31
            day = (h + l - 7 * m + 114) % 31 + 1
        }
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.clear()
        c.set(year, month - 1, day)
        return c.get(Calendar.DAY_OF_YEAR)
    }
}
