package time

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Times are milliseconds since the epoch, and 0 is the unset time. A local time is the GMT time
 * shifted by the zone offset (in hours), so its UTC fields read as the local wall clock.
 */
object TimeUtils {
    private const val MINUTE = 60000L
    private const val HOUR = 3600000L
    private const val DAY = 86400000L

    private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    private val labelFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.US)

    @Volatile
    private var gmtCorrectionMinutes = 0

    // ---- now

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTimeMillis(): Long = now()

    @JvmStatic
    fun currentTimeMs(): Long = now()

    /**
     * The GMT time now, with the correction taken from the server applied.
     */
    @JvmStatic
    fun getNowGmt(): Long = now() + gmtCorrectionMinutes * MINUTE

    @JvmStatic
    fun gmtNow(): Long = getNowGmt()

    @JvmStatic
    fun nowGmt(): Long = getNowGmt()

    @JvmStatic
    fun getGmtNow(): Long = getNowGmt()

    @JvmStatic
    fun getGmt(): Long = getNowGmt()

    @JvmStatic
    fun currentUtc(): Long = getNowGmt()

    /**
     * Local time now in the zone [timeZone] hours from GMT.
     */
    @JvmStatic
    fun localNow(timeZone: Float): Long = toLocalTime(getNowGmt(), timeZone)

    @JvmStatic
    fun localTime(timeZone: Float): Long = localNow(timeZone)

    @JvmStatic
    fun getLocalTime(timeZone: Float): Long = localNow(timeZone)

    @JvmStatic
    fun getTimeZoneMillis(timeZone: Float): Long = localNow(timeZone)

    /**
     * Local time now in the device's zone.
     */
    @JvmStatic
    fun getLocalNow(): Long = toLocalTime(getNowGmt())

    @JvmStatic
    fun setGmtCorrection(minutes: Int) {
        gmtCorrectionMinutes = minutes
    }

    @JvmStatic
    fun setGmtCorrectionMinutes(minutes: Int) = setGmtCorrection(minutes)

    @JvmStatic
    fun getGmtCorrection(): Int = gmtCorrectionMinutes

    // ---- unset

    @JvmStatic
    fun isUnset(time: Long): Boolean = time == 0L

    @JvmStatic
    fun isUndefined(time: Long): Boolean = time == 0L

    @JvmStatic
    fun isNull(time: Long): Boolean = time == 0L

    @JvmStatic
    fun isNaN(time: Long): Boolean = time == 0L

    @JvmStatic
    fun isValid(time: Long): Boolean = time != 0L

    // ---- zones

    private fun offset(timeZone: Float): Long = (timeZone * HOUR).toLong()

    @JvmStatic
    fun toLocalTime(gmt: Long, timeZone: Float): Long = gmt + offset(timeZone)

    @JvmStatic
    fun toLocalTime(gmt: Long): Long = gmt + TimeZone.getDefault().getOffset(gmt)

    @JvmStatic
    fun gmtToLocal(gmt: Long, timeZone: Float): Long = toLocalTime(gmt, timeZone)

    @JvmStatic
    fun toLocal(gmt: Long, timeZone: Float): Long = toLocalTime(gmt, timeZone)

    @JvmStatic
    fun localToGmt(local: Long, timeZone: Float): Long = local - offset(timeZone)

    @JvmStatic
    fun toGmtTime(local: Long, timeZone: Float): Long = localToGmt(local, timeZone)

    @JvmStatic
    fun shiftToZone(local: Long, timeZone: Float): Long = localToGmt(local, timeZone)

    /**
     * The calendar's fields read as local time of the zone, given as GMT.
     */
    @JvmStatic
    fun convert(calendar: Calendar, timeZone: Float): Long {
        val c = calendar.clone() as Calendar
        c.timeZone = TimeZone.getTimeZone("UTC")
        c.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND))
        return localToGmt(c.timeInMillis, timeZone)
    }

    /**
     * A fixed zone [timeZone] hours from GMT.
     */
    @JvmStatic
    fun getTimeZone(timeZone: Float): TimeZone {
        val zone = TimeZone.getTimeZone("UTC").clone() as TimeZone
        zone.rawOffset = offset(timeZone).toInt()
        return zone
    }

    // ---- fields, read in UTC

    private fun utc(time: Long): OffsetDateTime = Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC)

    @JvmStatic
    fun getYear(time: Long): Int = utc(time).year

    /**
     * Month of the year from 0 (January).
     */
    @JvmStatic
    fun getMonth(time: Long): Int = utc(time).monthValue - 1

    /**
     * Month of the year from 1 (January).
     */
    @JvmStatic
    fun month(time: Long): Int = utc(time).monthValue

    @JvmStatic
    fun getDayOfMonth(time: Long): Int = utc(time).dayOfMonth

    @JvmStatic
    fun dayOfMonth(time: Long): Int = getDayOfMonth(time)

    /**
     * Day of the week as Calendar counts it, from 1 (Sunday) to 7 (Saturday).
     */
    @JvmStatic
    fun dayOfWeek(time: Long): Int = utc(time).dayOfWeek.value % 7 + 1

    @JvmStatic
    fun getHours(time: Long): Long = Math.floorMod(time, DAY) / HOUR

    @JvmStatic
    fun getHour(time: Long): Long = getHours(time)

    @JvmStatic
    fun hourOfDay(time: Long): Int = getHours(time).toInt()

    /**
     * Hours since the start of the day with the minutes as a fraction, e.g. 13:30 gives 13.5.
     */
    @JvmStatic
    fun hourFraction(time: Long): Float = Math.floorMod(time, DAY) / HOUR.toFloat()

    @JvmStatic
    fun hourOf(time: Long): Float = hourFraction(time)

    @JvmStatic
    fun getMinute(time: Long): Int = (Math.floorMod(time, HOUR) / MINUTE).toInt()

    @JvmStatic
    fun timeMinuteOfHour(time: Long): Int = getMinute(time)

    @JvmStatic
    fun getSecond(time: Long): Int = (Math.floorMod(time, MINUTE) / 1000L).toInt()

    @JvmStatic
    fun second(time: Long): Int = getSecond(time)

    // ---- days

    @JvmStatic
    fun startOfDay(time: Long): Long = time - Math.floorMod(time, DAY)

    @JvmStatic
    fun dayStart(time: Long): Long = startOfDay(time)

    @JvmStatic
    fun getDayStart(time: Long): Long = startOfDay(time)

    @JvmStatic
    fun startOfGmtDay(time: Long): Long = startOfDay(time)

    @JvmStatic
    fun startOfLocalDay(time: Long): Long = startOfDay(time)

    @JvmStatic
    fun trimToDate(time: Long): Long = startOfDay(time)

    @JvmStatic
    fun startOfHour(time: Long): Long = time - Math.floorMod(time, HOUR)

    @JvmStatic
    fun floorTime(time: Long): Long = startOfHour(time)

    /**
     * The start of the minute that holds [time].
     */
    @JvmStatic
    fun nextBoundary(time: Long): Long = time - Math.floorMod(time, MINUTE)

    /**
     * Days since the epoch.
     */
    @JvmStatic
    fun dayIndex(time: Long): Long = Math.floorDiv(time, DAY)

    @JvmStatic
    fun getDay(time: Long): Long = dayIndex(time)

    /**
     * Whole days from the day of [b] to the day of [a]; positive when [a] is later.
     */
    @JvmStatic
    fun getDaysBetween(a: Long, b: Long): Long = dayIndex(a) - dayIndex(b)

    @JvmStatic
    fun daysBetween(a: Long, b: Long): Long = getDaysBetween(a, b)

    @JvmStatic
    fun dayDifference(a: Long, b: Long): Long = getDaysBetween(a, b)

    @JvmStatic
    fun compareDays(a: Long, b: Long): Int = dayIndex(a).compareTo(dayIndex(b))

    /**
     * Days, with fraction, from [b] to [a].
     */
    @JvmStatic
    fun difference(a: Long, b: Long): Float = (a - b) / DAY.toFloat()

    @JvmStatic
    fun addHours(time: Long, hours: Float): Long = time + (hours * HOUR).toLong()

    /**
     * The time of the day of [time] at [hour], e.g. 9.5 gives 09:30.
     */
    @JvmStatic
    fun timeAtHour(time: Long, hour: Float): Long = addHours(startOfDay(time), hour)

    @JvmStatic
    fun atHour(time: Long, hour: Float): Long = timeAtHour(time, hour)

    @JvmStatic
    fun fromDayFraction(time: Long, hour: Float): Long = timeAtHour(time, hour)

    @JvmStatic
    fun toMinutes(duration: Long): Long = duration / MINUTE

    // ---- text

    /**
     * ISO form "2024-03-01T12:30:00"; the unset time gives null.
     */
    @JvmStatic
    fun formatTime(time: Long): String? = if (time == 0L) null else utc(time).format(timeFormat)

    @JvmStatic
    fun formatTimestamp(time: Long): String? = formatTime(time)

    @JvmStatic
    fun formatUtc(time: Long): String? = formatTime(time)

    @JvmStatic
    fun formatGmt(time: Long): String? = formatTime(time)

    @JvmStatic
    fun format(time: Long): String? = formatTime(time)

    @JvmStatic
    fun formatDate(time: Long): String? = if (time == 0L) null else utc(time).format(dateFormat)

    /**
     * Hours and minutes, e.g. "12:30".
     */
    @JvmStatic
    fun formatLabel(time: Long): String? = if (time == 0L) null else utc(time).format(labelFormat)

    /**
     * For example 5400000 gives "1h 30m 0s".
     */
    @JvmStatic
    fun formatDuration(duration: Long): String {
        val seconds = duration / 1000L
        return "${seconds / 3600}h ${seconds % 3600 / 60}m ${seconds % 60}s"
    }

    /**
     * Reads "2024-03-01", "2024-03-01T12:30:00", with or without fraction and "Z" or an offset;
     * a time without zone is GMT. Null, empty or unreadable text gives the unset time 0.
     */
    @JvmStatic
    fun parseTime(text: String?): Long {
        if (text.isNullOrEmpty()) return 0L
        return try {
            when {
                !text.contains('T') -> LocalDate.parse(text).toEpochDay() * DAY
                text.endsWith("Z") || text.lastIndexOf('+') > 10 || text.lastIndexOf('-') > 10 ->
                    OffsetDateTime.parse(text).toInstant().toEpochMilli()
                else -> LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli()
            }
        } catch (e: DateTimeParseException) {
            0L
        }
    }

    @JvmStatic
    fun parseTimestamp(text: String?): Long = parseTime(text)

    @JvmStatic
    fun parseDate(text: String?): Long = parseTime(text)

    @JvmStatic
    fun parse(text: String?): Long = parseTime(text)
}
