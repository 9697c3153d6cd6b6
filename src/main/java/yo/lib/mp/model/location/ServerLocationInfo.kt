package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * What the location server tells about a place: the "server" object of a location info, kept as
 * it came.
 */
class ServerLocationInfo(private var json: JsonObject = JsonObject(emptyMap())) {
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
