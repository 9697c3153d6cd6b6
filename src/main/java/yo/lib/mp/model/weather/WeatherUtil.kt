package yo.lib.mp.model.weather

import app.units.Localizer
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
}
