package yo.lib.mp.model.weather

/**
 * What to load: the weather of kind [requestId] ("current", "forecast" or "nowcasting") for a
 * location, from [providerId] or, when null, from the provider that the server picks.
 */
class WeatherRequest(
    val locationId: String,
    val requestId: String,
    val providerId: String?
) {
    var manual = false
    var background = false
    var clientItem: String? = null
    var downloadDelay = 0L
    var params: MutableMap<String, String>? = null
    var stationId: String? = null

    override fun toString(): String {
        return "locationId=$locationId, requestId=$requestId, providerId=$providerId, stationId=$stationId, manual=$manual, background=$background, clientItem=$clientItem"
    }
}
