package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import log.Log2
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.thread.ThreadController

/**
 * A known place: what the server says about it, and what the user chose for it (landscape,
 * weather providers).
 */
class LocationInfo(serverInfo: ServerLocationInfo?) {
    var serverInfo: ServerLocationInfo = serverInfo ?: ServerLocationInfo()
        private set

    /**
     * The thread that may use the info; null until the collection takes it.
     */
    var threadController: ThreadController? = null

    var landscapeId: String? = null

    private val providerIds = LinkedHashMap<String, String>()

    val id: String
        get() = serverInfo.id

    val earthPosition: EarthPosition
        get() = serverInfo.earthPosition

    val timeZone: Float
        get() = serverInfo.timeZone

    val countryId: String?
        get() = serverInfo.countryId

    val isUsa: Boolean
        get() = countryId == GEONAME_ID_USA

    fun formatTitle(): String = serverInfo.name ?: LocationId.stripGn(id)

    /**
     * The weather provider the user chose for a request such as "current" or "forecast".
     */
    fun getProviderId(requestId: String): String? = providerIds[requestId]

    fun setProviderId(requestId: String, providerId: String?) {
        if (providerId == null) providerIds.remove(requestId) else providerIds[requestId] = providerId
    }

    /**
     * Returns false when the JSON holds no usable server part.
     */
    fun readJson(json: JsonObject?): Boolean {
        val server = JsonUtils.getJsonObject(json, "server")
        if (server == null || JsonUtils.getString(server, "id") == null) {
            Log2.i("LocationInfo.readJson(), server info missing")
            return false
        }
        serverInfo = ServerLocationInfo(server)
        landscapeId = JsonUtils.getString(json, "landscape")
        providerIds.clear()
        JsonUtils.getJsonObject(json, "providers")?.let { providers ->
            for (requestId in providers.keys) {
                JsonUtils.getString(providers, requestId)?.let { providerIds[requestId] = it }
            }
        }
        return true
    }

    fun copy(): LocationInfo {
        val result = LocationInfo(serverInfo.copy())
        result.landscapeId = landscapeId
        result.providerIds.putAll(providerIds)
        return result
    }

    companion object {
        private const val GEONAME_ID_USA = "6252001"

        @JvmStatic
        fun parseJsonString(text: String): LocationInfo {
            val info = LocationInfo(null)
            check(info.readJson(JsonUtils.parseObjectOrNull(text))) { "location info broken, json=$text" }
            return info
        }
    }
}
