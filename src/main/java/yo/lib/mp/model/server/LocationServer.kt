package yo.lib.mp.model.server

import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.ServerLocationInfoRequest

/**
 * The requests of the location server: search of places by name, and the info of a place by id,
 * by coordinates or by the device's IP address.
 */
object LocationServer {
    /**
     * The answer is a JSON array of places, each with "geoname_id", "name" and "value" (the name
     * with its region and country).
     */
    @JvmStatic
    fun composeLocationSearchUrl(serverUrl: String, query: String, language: String?, limit: Int, mode: String): String {
        val b = StringBuilder(serverUrl)
        b.append("search?q=").append(YoServer.encode(query))
        if (language != null) b.append("&lang=").append(YoServer.encode(language))
        b.append("&limit=").append(limit)
        b.append("&mode=").append(YoServer.encode(mode))
        return b.toString()
    }

    /**
     * The answer is the place's location info: {"server": {...}}.
     */
    @JvmStatic
    fun composeLocationInfoUrl(serverUrl: String, request: ServerLocationInfoRequest): String {
        val b = StringBuilder(serverUrl)
        b.append("info?")
        val id = request.locationId
        when {
            request.isAuto -> b.append("ip=auto")
            id != null -> b.append("id=").append(YoServer.encode(LocationId.stripGn(id)))
            else -> b.append("lat=").append(request.latitude).append("&lon=").append(request.longitude)
        }
        request.clientItem?.let { b.append("&ci=").append(YoServer.encode(it)) }
        if (request.isBackground) b.append("&bg=1")
        b.append('&').append(YoServer.formatParams())
        return b.toString()
    }
}
