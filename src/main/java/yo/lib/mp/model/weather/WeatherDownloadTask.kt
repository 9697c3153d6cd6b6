/*
 * Builds the weather server's URL for a WeatherRequest in composeUrl and downloads the JSON answer
 * through the JsonDownloadTask base, which receives that URL at construction. The task's manual
 * flag follows the request's.
 */
package yo.lib.mp.model.weather

import rs.lib.mp.json.JsonDownloadTask
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.server.YoServer

/**
 * Downloads the answer of the weather server to a request.
 */
class WeatherDownloadTask(val request: WeatherRequest) : JsonDownloadTask(composeUrl(request)) {
    init {
        // Copied once at construction, so the task's flag and the manual=1 parameter in the URL
        // agree.
        manual = request.manual
    }

    companion object {
        /**
         * The weather server's request: "weather?request=current&location=2643743" with the
         * provider and station when given, then the client's parameters.
         */
        @JvmStatic
        fun composeUrl(request: WeatherRequest): String {
            val b = StringBuilder(YoServer.getServerUrl())
            b.append("weather?request=").append(YoServer.encode(request.requestId))
            b.append("&location=").append(YoServer.encode(LocationId.stripGn(request.locationId)))
            request.providerId?.let { b.append("&provider=").append(YoServer.encode(it)) }
            request.stationId?.let { b.append("&station=").append(YoServer.encode(it)) }
            // A null params map adds nothing. Each key and value is encoded on its own, in the
            // map's iteration order.
            request.params?.forEach { (k, v) -> b.append('&').append(YoServer.encode(k)).append('=').append(YoServer.encode(v)) }
            request.clientItem?.let { b.append("&ci=").append(YoServer.encode(it)) }
            if (request.manual) b.append("&manual=1")
            if (request.background) b.append("&bg=1")
            b.append('&').append(YoServer.formatParams())
            return b.toString()
        }
    }
}
