package yo.lib.mp.model.location.moment

import time.TimeUtils
import yo.lib.mp.model.weather.MomentWeather

/**
 * Decides which weather the moment model shows: a debug weather while one is set, and otherwise
 * the forecast only up to the number of days the licence allows.
 */
class MomentWeatherController(private val model: MomentModel) {
    var debugWeather: MomentWeather? = null
        private set

    /**
     * Forecast days shown from now; 0 means no limit.
     */
    private var limitedDaysCount = 0

    fun setDebugWeather(weather: MomentWeather?) {
        debugWeather = weather
        invalidate()
    }

    fun setLimitedDaysCount(count: Int) {
        if (limitedDaysCount == count) return
        limitedDaysCount = count
        invalidate()
    }

    /**
     * True when a forecast interval starting at gmt may be shown.
     */
    fun isWithinLimit(gmt: Long): Boolean {
        if (limitedDaysCount <= 0) return true
        val end = TimeUtils.startOfDay(TimeUtils.getNowGmt()) + limitedDaysCount * DAY
        return gmt < end
    }

    /**
     * The weather of the moment is read again and dispatched.
     */
    fun invalidate() {
        model.invalidateWeather()
        model.apply()
    }

    private companion object {
        const val DAY = 86400000L
    }
}
