package yo.lib.mp.model.location.moment

import time.TimeUtils

/**
 * The local day of a moment model: its date (local midnight), season and moon.
 */
class MomentDay(val model: MomentModel) {
    var date = 0L
        private set
    var seasonId: String = "summer"
        private set
    var isMoonGrowing = true
        private set

    /** The day's sunrise and sunset at the model's location. */
    val sunRiseSetTime = SunRiseSetTime()

    /**
     * A season id that replaces the one of the date while set (null: the date's season).
     */
    private var debugSeasonId: String? = null

    fun setDebugSeasonId(id: String?) {
        if (debugSeasonId == id) return
        debugSeasonId = id
        model.invalidateAll()
    }

    /**
     * Returns true when the day or its season changed since the last update.
     */
    internal fun update(): Boolean {
        val info = model.location.getInfo() ?: return false
        val day = TimeUtils.startOfDay(model.moment.getLocalTime())
        val season = debugSeasonId ?: info.seasonId ?: seasonOf(day, info.earthPosition.latitude)
        isMoonGrowing = model.astro.getSunMoonState().moonPhase < 0.5
        val position = info.earthPosition
        val timeZone = model.moment.getTimeZone()
        sunRiseSetTime.sunriseTime = MomentModelUtil.findSunCrossing(position.latitude, position.longitude, timeZone, day, true) ?: 0L
        sunRiseSetTime.sunsetTime = MomentModelUtil.findSunCrossing(position.latitude, position.longitude, timeZone, day, false) ?: 0L
        if (day == date && season == seasonId) return false
        date = day
        seasonId = season
        return true
    }

    /**
     * Whether the moment's local day is the notable date [id] (see NotableDates) at the location;
     * false while the location has no info.
     */
    fun isNotableDate(id: Int): Boolean {
        val info = model.location.getInfo() ?: return false
        return info.isNotableDate(model.moment.getLocalTime(), id)
    }

    companion object {
        /** The season of the local [time] at [latitude]. */
        fun seasonOf(time: Long, latitude: Double): String {
            var month = TimeUtils.getMonth(time)
            // South of the equator the seasons are half a year apart.
            if (latitude < 0) {
                month = (month + 6) % 12
            }
            return SEASON_BY_MONTH[month]
        }

        /**
         * Northern-hemisphere season of each month, January first. Leafless weeks between autumn
         * and winter, and between winter and spring, are "naked".
         */
        private val SEASON_BY_MONTH = arrayOf(
            "winter", "winter", "naked", "spring", "spring", "summer",
            "summer", "summer", "autumn", "autumn", "naked", "winter"
        )
    }
}
