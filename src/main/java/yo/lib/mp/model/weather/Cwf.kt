package yo.lib.mp.model.weather

/**
 * Rules of the app's weather format ("cwf") that pick between weathers: which precipitation
 * matters more, and which forecast interval of several best stands for them.
 */
object Cwf {
    /**
     * No precipitation 0, rain 1, snow 2, hail 3; another mode counts as rain.
     */
    @JvmStatic
    fun getPrecipPriority(mode: String?): Int = when (mode) {
        null -> 0
        "snow" -> 2
        "hail" -> 3
        else -> 1
    }

    private fun intensityRank(intensity: String?): Int = when (intensity) {
        "light" -> 1
        "heavy" -> 3
        else -> 2
    }

    /**
     * The interval whose weather matters most: a thunderstorm first, then the precipitation of
     * the highest priority, then the most intense; the earliest of equals.
     */
    @JvmStatic
    fun pickWeatherIntervalByPriorityAndIntensity(intervals: List<WeatherInterval>): WeatherInterval? {
        var best: WeatherInterval? = null
        var bestRank = -1
        for (interval in intervals) {
            val sky = interval.weather.sky
            val precipitation = sky.precipitation
            val thunder = if (sky.thunderstorm.have()) 1 else 0
            val mode = if (precipitation.have()) precipitation.mode else null
            val rank = thunder * 100 + getPrecipPriority(mode) * 10 + if (mode != null) intensityRank(precipitation.intensity) else 0
            if (rank > bestRank) {
                best = interval
                bestRank = rank
            }
        }
        return best
    }
}
