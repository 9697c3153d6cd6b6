package yo.lib.mp.model.radar

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The radar server's capabilities: the image data sets it offers, by key, each with its numeric
 * id for tile requests, its zoom extent and its frame times.
 *
 * JSON: {"images":[{"key":"radar-eu","id":2,"minZoom":4,"maxZoom":10,
 * "times":{"available":["2026-01-01T10:00:00", ...],"current":6}}]}
 */
class CapabilitiesData(val images: List<ImageData>) {

    /**
     * Takes the first match when keys repeat, and returns null when no image has the key.
     */
    fun getImageData(key: String): ImageData? = images.firstOrNull { it.key == key }

    /**
     * extent and times are null when the server omitted them.
     */
    class ImageData(val key: String, val id: Int, val extent: ZoomExtent?, val times: TimesData?)

    class ZoomExtent(val minZoom: Int, val maxZoom: Int)

    companion object {
        fun parse(text: String): CapabilitiesData = parseJson(Json.parseToJsonElement(text))

        fun parseJson(json: JsonElement): CapabilitiesData {
            // A missing "images" key gives an empty list. A root that is not a JSON object makes
            // jsonObject throw.
            val images = json.jsonObject["images"]?.jsonArray ?: JsonArray(emptyList())
            return CapabilitiesData(images.map { parseImage(it.jsonObject) })
        }

        private fun parseImage(o: JsonObject): ImageData {
            val minZoom = o["minZoom"]?.jsonPrimitive?.intOrNull
            val maxZoom = o["maxZoom"]?.jsonPrimitive?.intOrNull
            // Built only when both zooms are integers, e.g. minZoom 4 without maxZoom gives a null
            // extent.
            val extent = if (minZoom != null && maxZoom != null) ZoomExtent(minZoom, maxZoom) else null
            val times = o["times"]?.let { TimesData.parseJson(it.jsonObject) }
            // "key" and "id" are required: getValue throws when either is absent, and int throws
            // on a non-integer id.
            return ImageData(o.getValue("key").jsonPrimitive.content, o.getValue("id").jsonPrimitive.int, extent, times)
        }
    }
}
