/*
 * Keeps two numbers in the "userWeather" object of the options tree: a count of reports and how
 * long a reported weather is kept. A change to either fires the tree's change signals.
 */
package yo.lib.mp.model.options

import kotlin.properties.Delegates.observable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * The user's weather reports: how many were sent, and how long a reported weather is kept.
 */
object UserWeatherOptions : OptionsNode("userWeather") {
    /**
     * 900000 ms is 15 minutes. It is the starting value and also the fallback when reading.
     */
    private const val KEEP_WEATHER_MS = 900000L

    var reportCount by observable(0) { p, old, new -> invalidateOnChange(p, old, new) }
    var keepWeatherMs by observable(KEEP_WEATHER_MS) { p, old, new -> invalidateOnChange(p, old, new) }

    override fun doReadJson(json: JsonObject?) {
        reportCount = JsonUtils.getInt(json, "reportCount", 0)
        keepWeatherMs = JsonUtils.getLong(json, "keepWeatherMs", KEEP_WEATHER_MS)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putInt(parent, "reportCount", reportCount, 0)
        JsonUtils.putLong(parent, "keepWeatherMs", keepWeatherMs)
    }
}
