package yo.lib.mp.model.weather.icon

import yo.lib.mp.model.ui.WeatherIconPicker

/**
 * Indices of the weather icon set, in the order that [WeatherIconPicker] picks from: the day icons,
 * the night forms of the clear and cloudy skies, then the unknown icon and the two cloud layers
 * drawn over precipitation icons.
 */
object WeatherIcon {
    const val LIGHT_RAIN = 6
    const val RAIN = 7
    const val HEAVY_RAIN = 8
    const val LIGHT_SNOW = 9
    const val SNOW = 10
    const val HEAVY_SNOW = 11
    const val THUNDERSTORM = 15

    /** The icon of an unknown weather: nothing is shown for it. */
    val UNSUPPORTED = WeatherIconPicker.UNKNOWN_INDEX

    /** The cloud drawn over rain, snow and the other precipitation icons. */
    val PRECIPITATION_CLOUD = WeatherIconPicker.UNKNOWN_INDEX + 1

    /** The dark cloud drawn over the thunderstorm icon. */
    val THUNDERSTORM_CLOUD = WeatherIconPicker.UNKNOWN_INDEX + 2

    /**
     * Rain and snow of each intensity, sleet, hail, showers and thunderstorm.
     */
    @JvmStatic
    fun isPrecipitation(index: Int): Boolean = index in LIGHT_RAIN..THUNDERSTORM

    /**
     * The precipitation icons fade with a low chance: no chance known (NaN) shows them opaque, a
     * chance of 0 at 0.4 and a chance of 1 opaque.
     */
    @JvmStatic
    fun computePrecipitationChanceAlpha(chance: Float): Float {
        if (chance.isNaN()) return 1f
        return 0.4f + 0.6f * chance.coerceIn(0f, 1f)
    }

    /**
     * "light", "regular" or "heavy" for rain and snow icons, "" for the others.
     */
    @JvmStatic
    fun findPrecipitationIntensity(index: Int): String = when (index) {
        LIGHT_RAIN, LIGHT_SNOW -> "light"
        RAIN, SNOW -> "regular"
        HEAVY_RAIN, HEAVY_SNOW -> "heavy"
        else -> ""
    }

    /**
     * The rain or snow icon of [index]'s kind with the given intensity; other icons stay as they
     * are.
     */
    @JvmStatic
    fun pickFrameIndexForIntensity(index: Int, intensity: String): Int {
        val base = when (index) {
            LIGHT_RAIN, RAIN, HEAVY_RAIN -> LIGHT_RAIN
            LIGHT_SNOW, SNOW, HEAVY_SNOW -> LIGHT_SNOW
            else -> return index
        }
        return when (intensity) {
            "light" -> base
            "heavy" -> base + 2
            else -> base + 1
        }
    }
}
