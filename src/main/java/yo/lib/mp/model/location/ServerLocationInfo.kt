package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * What the location server tells about a place: the "server" object of a location info, kept as
 * it came.
 */
class ServerLocationInfo(json: JsonObject = JsonObject(emptyMap())) {
    var json: JsonObject = json
        private set

    val id: String
        get() = LocationId.normalizeId(checkNotNull(JsonUtils.getString(json, "id")) { "id missing" })

    val name: String?
        get() = JsonUtils.getString(json, "name")

    /**
     * Geoname ids from the country down to the place, e.g. "6252001/5128638/5128581".
     */
    val path: String?
        get() = JsonUtils.getString(json, "path")

    val countryId: String?
        get() = path?.substringBefore('/')

    val countryName: String?
        get() = JsonUtils.getString(json, "country_name")

    /**
     * Two letter country code, when the server tells it.
     */
    val countryCode: String?
        get() = JsonUtils.getString(json, "country_code")

    /**
     * The weather station (ICAO id) nearest to the place, null when there is none.
     */
    val stationInfo: StationInfo?
        get() {
            val pwsId = JsonUtils.getString(json, "pws_id")
            val id = pwsId ?: JsonUtils.getString(json, "icao_id") ?: JsonUtils.getString(json, "icao") ?: return null
            val distance = JsonUtils.getString(json, if (pwsId != null) "pws_distance" else "icao_distance")?.toFloatOrNull() ?: Float.NaN
            return StationInfo(id, JsonUtils.getString(json, if (pwsId != null) "pws_name" else "icao_name"), distance, pwsId != null)
        }

    val featureCode: String?
        get() = JsonUtils.getString(json, "feature_code")

    /**
     * A district (a section of a city, "PPLX") names its city as the parent "p".
     */
    val isDistrict: Boolean
        get() = featureCode == "PPLX"

    val cityId: String?
        get() = JsonUtils.getString(json, "p")

    val earthPosition: EarthPosition
        get() = EarthPosition(
            JsonUtils.getString(json, "latitude")?.toDoubleOrNull() ?: Double.NaN,
            JsonUtils.getString(json, "longitude")?.toDoubleOrNull() ?: Double.NaN,
            JsonUtils.getString(json, "elevation")?.toFloatOrNull() ?: Float.NaN
        )

    /**
     * Hours from GMT, written like "-5:00" or "05:30".
     */
    val timeZone: Float
        get() {
            val text = JsonUtils.getString(json, "e_time_zone") ?: return 0f
            val negative = text.startsWith("-")
            val parts = text.removePrefix("-").removePrefix("+").split(":")
            val hours = (parts[0].toFloatOrNull() ?: 0f) + (parts.getOrNull(1)?.toFloatOrNull() ?: 0f) / 60f
            return if (negative) -hours else hours
        }

    val digest: String?
        get() = JsonUtils.getString(json, "e_digest")

    /**
     * Forgets the digest, so the next request for the place asks the server for fresh data.
     */
    fun discardDigest() {
        json = JsonObject(json - "e_digest")
    }

    fun getProviderId(requestId: String): String? = JsonUtils.getString(json, requestId + "ProviderId")

    fun copy(): ServerLocationInfo = ServerLocationInfo(json)
}
