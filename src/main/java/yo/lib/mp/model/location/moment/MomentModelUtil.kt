package yo.lib.mp.model.location.moment

import java.util.Locale
import time.TimeUtils

/**
 * Sunrise, sunset and day length of a moment model's local day, at its location.
 */
object MomentModelUtil {
    /**
     * The sun's centre this far below the horizon is the rise or set of its upper limb (refraction
     * included).
     */
    private const val HORIZON = -0.833
    private const val MINUTE = 60000L
    private const val HOUR = 60 * MINUTE
    private const val DAY = 24 * HOUR
    private const val STEP = 10 * MINUTE

    @JvmStatic
    fun formatSunrise(model: MomentModel): String = formatSunTime(model, true)

    @JvmStatic
    fun formatSunset(model: MomentModel): String = formatSunTime(model, false)

    /**
     * Hours and minutes from sunrise to sunset, e.g. "16:38"; "24:00" on a polar day, "0:00" in a
     * polar night, "?" without a location.
     */
    @JvmStatic
    fun formatDayLength(model: MomentModel): String {
        val position = model.location.getInfo()?.earthPosition ?: return "?"
        val dayStart = TimeUtils.startOfDay(model.moment.getLocalTime())
        val length = findDayLength(position.latitude, position.longitude, model.moment.getTimeZone(), dayStart)
        return formatHoursMinutes(length)
    }

    private fun formatSunTime(model: MomentModel, rise: Boolean): String {
        val position = model.location.getInfo()?.earthPosition ?: return "?"
        val dayStart = TimeUtils.startOfDay(model.moment.getLocalTime())
        val time = findSunCrossing(position.latitude, position.longitude, model.moment.getTimeZone(), dayStart, rise)
            ?: return "-"
        return formatHoursMinutes(time - dayStart)
    }

    /**
     * The local time (ms, read in UTC) in the local day starting at [localDayStart] when the sun
     * rises ([rise]) or sets; null when it does not that day.
     */
    @JvmStatic
    fun findSunCrossing(latitude: Double, longitude: Double, timeZone: Float, localDayStart: Long, rise: Boolean): Long? {
        val offset = (timeZone * HOUR).toLong()
        var t = localDayStart - offset
        val end = t + DAY
        var before = sunElevation(t, latitude, longitude) - HORIZON
        while (t < end) {
            val next = t + STEP
            val after = sunElevation(next, latitude, longitude) - HORIZON
            if ((rise && before < 0 && after >= 0) || (!rise && before >= 0 && after < 0)) {
                var low = t
                var high = next
                while (high - low > 1000L) {
                    val mid = (low + high) / 2
                    val above = sunElevation(mid, latitude, longitude) - HORIZON >= 0
                    if (above == rise) high = mid else low = mid
                }
                return high + offset
            }
            t = next
            before = after
        }
        return null
    }

    /**
     * Time between sunrise and sunset; without them the whole day when the sun stays up at noon,
     * else none.
     */
    @JvmStatic
    fun findDayLength(latitude: Double, longitude: Double, timeZone: Float, localDayStart: Long): Long {
        val rise = findSunCrossing(latitude, longitude, timeZone, localDayStart, true)
        val set = findSunCrossing(latitude, longitude, timeZone, localDayStart, false)
        if (rise != null && set != null) {
            return if (set > rise) set - rise else DAY - (rise - set)
        }
        val noon = localDayStart - (timeZone * HOUR).toLong() + DAY / 2
        return if (sunElevation(noon, latitude, longitude) > HORIZON) DAY else 0L
    }

    private fun sunElevation(gmt: Long, latitude: Double, longitude: Double): Double {
        val state = SunMoonState()
        SunMoonCalculator.compute(gmt, latitude, longitude, state)
        return state.sun.elevation
    }

    private fun formatHoursMinutes(ms: Long): String {
        val minutes = Math.round(ms / MINUTE.toDouble())
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60)
    }
}
