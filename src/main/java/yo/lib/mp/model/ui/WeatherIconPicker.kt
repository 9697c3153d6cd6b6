package yo.lib.mp.model.ui

import yo.lib.mp.model.weather.MomentWeather

/**
 * Picks the weather icon of a moment: a weather id ("clear", "rain", "thunderstorm", ...) and its
 * index in the weather icon set, where the day icons come first and the night forms of the clear
 * and cloudy skies follow ([NIGHT_OFFSET] on).
 */
class WeatherIconPicker {
    /**
     * The picker holds no resources of its own.
     */
    fun dispose() {
    }

    /**
     * The weather id of the moment; "unknown" when no weather was read.
     */
    fun pickWeatherId(weather: MomentWeather): String {
        if (!weather.have) return "unknown"
        val sky = weather.sky
        val precipitation = sky.precipitation
        if (sky.thunderstorm.have()) return "thunderstorm"
        if (precipitation.have()) {
            val heavy = precipitation.intensity == "heavy"
            val light = precipitation.intensity == "light"
            return when (precipitation.mode) {
                "snow" -> if (heavy) "heavySnow" else if (light) "lightSnow" else "snow"
                "hail" -> "hail"
                else -> if (heavy) "heavyRain" else if (light) "lightRain" else "rain"
            }
        }
        val clouds = sky.clouds.value
        return if (clouds != null && clouds in DAY_IDS) clouds else "unknown"
    }

    /**
     * The index of the id's icon; the night form for the skies that have one.
     */
    fun convertForDayTime(weatherId: String, isNight: Boolean): Int {
        if (isNight) {
            val night = NIGHT_IDS.indexOf(weatherId)
            if (night != -1) return NIGHT_OFFSET + night
        }
        val index = DAY_IDS.indexOf(weatherId)
        return if (index == -1) UNKNOWN_INDEX else index
    }

    fun pickForDayTime(weather: MomentWeather, isNight: Boolean): Int {
        return convertForDayTime(pickWeatherId(weather), isNight)
    }

    companion object {
        private val DAY_IDS = listOf(
            "clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast", "fog",
            "lightRain", "rain", "heavyRain", "lightSnow", "snow", "heavySnow",
            "sleet", "hail", "showers", "thunderstorm"
        )
        private val NIGHT_IDS = listOf("clear", "fair", "partlyCloudy", "mostlyCloudy")

        @JvmField
        val NIGHT_OFFSET = DAY_IDS.size

        @JvmField
        val UNKNOWN_INDEX = NIGHT_OFFSET + NIGHT_IDS.size
    }
}
