package yo.lib.mp.model.weather

import i18n.Strings

/**
 * The sky's description in the user's language: a server description ("Partly cloudy") is
 * translated as it is; a sky id ("partlyCloudy", "lightRain") is first written out in words.
 */
object SkyDescriptionLocale {
    private val WORDS = mapOf(
        "clear" to "Clear",
        "fair" to "Fair",
        "partlyCloudy" to "Partly cloudy",
        "mostlyCloudy" to "Mostly cloudy",
        "overcast" to "Overcast",
        "fog" to "Fog",
        "lightRain" to "Light rain",
        "rain" to "Rain",
        "heavyRain" to "Heavy rain",
        "lightSnow" to "Light snow",
        "snow" to "Snow",
        "heavySnow" to "Heavy snow",
        "sleet" to "Sleet",
        "hail" to "Hail",
        "showers" to "Showers",
        "thunderstorm" to "Thunderstorm"
    )

    /** "?" when there is no description. */
    @JvmStatic
    fun get(description: String?): String {
        if (description.isNullOrEmpty()) return "?"
        return Strings.translate(WORDS[description] ?: description)
    }
}
