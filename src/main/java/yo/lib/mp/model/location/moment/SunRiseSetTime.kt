package yo.lib.mp.model.location.moment

/**
 * The local times (ms, read in UTC) of a day's sunrise and sunset; 0 when the sun does not rise or
 * set that day.
 */
class SunRiseSetTime {
    var sunriseTime = 0L
        internal set
    var sunsetTime = 0L
        internal set

    /** The sunrise's time of day (ms since local midnight). */
    fun getRiseTime(): Long = Math.floorMod(sunriseTime, 86400000L)
}
