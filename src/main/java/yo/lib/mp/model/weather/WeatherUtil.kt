package yo.lib.mp.model.weather

import app.units.Localizer
import i18n.Strings
import java.util.Locale
import time.TimeUtils
import yo.lib.mp.model.yodata.YoNumber

/**
 * Texts of weather values in the user's units.
 */
object WeatherUtil {
    /**
     * E.g. "+5°C" with the unit, "+5" without; with [withDegreeSign] and no unit, "+5°".
     * "?" when the weather has no temperature.
     */
    @JvmStatic
    @JvmOverloads
    fun formatTemperature(weather: MomentWeather, withUnit: Boolean, withDegreeSign: Boolean = false): String {
        return formatTemperature(weather, weather.temperature, withUnit, withDegreeSign)
    }

    /**
     * A temperature of the weather other than the air's, e.g. the water's.
     */
    @JvmStatic
    fun formatTemperature(weather: MomentWeather, temperature: YoNumber, withUnit: Boolean, withDegreeSign: Boolean): String {
        if (!weather.have) return "?"
        return formatTemperature(temperature.value, withUnit, withDegreeSign)
    }

    @JvmStatic
    fun formatTemperature(value: Float, withUnit: Boolean, withDegreeSign: Boolean): String {
        if (value.isNaN()) return "?"
        val s = Localizer.formatAspectValue("temperature", value, withUnit)
        return if (!withUnit && withDegreeSign) "$s°" else s
    }

    /**
     * The temperature that the weather feels like, e.g. "+3°C"; "?" when unknown.
     */
    @JvmStatic
    fun formatFeelsLike(weather: MomentWeather): String {
        return formatTemperature(weather, weather.feelsLikeTemperature, true, false)
    }

    /**
     * Relative humidity, e.g. "75%"; "?" when unknown.
     */
    @JvmStatic
    fun formatHumidity(weather: MomentWeather): String {
        val value = weather.humidity.value
        if (!weather.have || value.isNaN()) return "?"
        return "${Math.round(value)}%"
    }

    /**
     * The dew point in the user's unit, e.g. "+2°C"; "?" when unknown.
     */
    @JvmStatic
    fun formatDewPoint(weather: MomentWeather): String {
        return formatTemperature(weather, weather.dewPoint, true, false)
    }

    /**
     * The pressure in the user's unit, e.g. "1013 mbar"; "?" when unknown.
     */
    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String = formatAspect(weather, "pressure", weather.pressure.value)

    /**
     * The wind speed in the user's unit, e.g. "4 m/s"; "?" when unknown.
     */
    @JvmStatic
    fun formatWindSpeed(weather: MomentWeather): String = formatAspect(weather, "wind_speed", weather.wind.speed.value)

    /**
     * How far one can see, in the user's unit; "?" when unknown.
     */
    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String = formatAspect(weather, "distance", weather.visibility.resolveDistance())

    /**
     * Where the wind blows from, in words ("North-west"); "Variable" for a changing wind, empty
     * when unknown.
     */
    @JvmStatic
    fun formatWindDirection(weather: MomentWeather): String {
        val direction = weather.wind.direction
        if (direction.variable) return Strings.translate("Variable")
        val value = direction.value
        if (!weather.have || value.isNaN()) return ""
        return formatWindDirection(value, false, false)
    }

    /**
     * As [formatWindDirection] in 8 points of the compass ("NW").
     */
    @JvmStatic
    fun formatShorterWindDirection(weather: MomentWeather): String {
        val direction = weather.wind.direction
        if (direction.variable) return Strings.translate("Variable")
        val value = direction.value
        if (!weather.have || value.isNaN()) return ""
        return formatWindDirection(value, true, true)
    }

    /**
     * [degrees] from north, clockwise. Short: the 16 points of the compass ("NNW"); shorter: the
     * 8 points ("NW"); else the 8 points in words ("North-west").
     */
    @JvmStatic
    fun formatWindDirection(degrees: Float, short: Boolean, shorter: Boolean): String {
        val d = ((degrees % 360f) + 360f) % 360f
        if (short && !shorter) return POINTS_16[Math.round(d / 22.5f) % 16]
        val i = Math.round(d / 45f) % 8
        if (short) return POINTS_16[i * 2]
        return Strings.translate(POINT_NAMES_8[i])
    }

    /**
     * The sky in words, e.g. "Light rain", "Thunderstorm", "Partly cloudy"; precipitation before
     * clouds. Empty when unknown.
     */
    @JvmStatic
    fun formatDescription(weather: MomentWeather): String {
        if (!weather.have) return ""
        val sky = weather.sky
        if (sky.thunderstorm.have()) return Strings.translate("Thunderstorm")
        val precipitation = sky.precipitation
        if (precipitation.have()) {
            val mode = precipitation.mode.replaceFirstChar { it.uppercaseChar() }
            val intensity = PRECIPITATION_INTENSITY[precipitation.intensity]
            return Strings.translate(if (intensity == null) mode else "$intensity ${precipitation.mode}")
        }
        val clouds = CLOUD_NAMES[sky.clouds.value] ?: return ""
        return Strings.translate(clouds)
    }

    private val PRECIPITATION_INTENSITY = mapOf("light" to "Light", "heavy" to "Heavy")

    private val CLOUD_NAMES = mapOf(
        "clear" to "Clear",
        "fair" to "Fair",
        "partlyCloudy" to "Partly cloudy",
        "mostlyCloudy" to "Mostly cloudy",
        "overcast" to "Overcast"
    )

    /**
     * How long ago [gmt] was: "just now", "5 min ago", "3 h ago", "2 d ago".
     */
    @JvmStatic
    fun formatUpdateTimeWhen(gmt: Long): String {
        val minutes = Math.max(0L, TimeUtils.now() - gmt) / 60000L
        return when {
            minutes < 1 -> Strings.translate("just now")
            minutes < 60 -> Strings.format("{0} min ago", minutes)
            minutes < 24 * 60 -> Strings.format("{0} h ago", minutes / 60)
            else -> Strings.format("{0} d ago", minutes / (24 * 60))
        }
    }

    /**
     * The clock time of the weather's update at a place of [timeZone] (hours), e.g. "14:30"; "?"
     * when unknown.
     */
    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, timeZone: Float): String {
        val gmt = weather.updateTime.value
        if (!weather.have || gmt == 0L) return "?"
        val local = TimeUtils.toLocalTime(gmt, timeZone)
        val minutes = Math.floorMod(local, 86400000L) / 60000L
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60)
    }

    /**
     * The name of the forecast's provider; "default" (the server's choice) reads "Default".
     */
    @JvmStatic
    fun formatForecastProvider(providerId: String): String {
        if (providerId == "default") return Strings.translate("Default")
        return WeatherManager.getProviderName("forecast", providerId) ?: providerId
    }

    private fun formatAspect(weather: MomentWeather, aspect: String, value: Float): String {
        if (!weather.have || value.isNaN()) return "?"
        return Localizer.formatAspectValue(aspect, value, true)
    }

    private val POINTS_16 = arrayOf(
        "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
        "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
    )

    private val POINT_NAMES_8 = arrayOf(
        "North", "North-east", "East", "South-east", "South", "South-west", "West", "North-west"
    )
}
