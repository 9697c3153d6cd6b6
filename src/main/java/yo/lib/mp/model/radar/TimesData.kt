package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * The frame times of a radar data set, oldest first, as UTC ISO times; [current] is the index of
 * the latest observed frame.
 */
class TimesData(val available: List<String>?, val current: Int) {
    companion object {
        fun parseJson(o: JsonObject): TimesData {
            val available = o["available"]?.jsonArray?.map { it.jsonPrimitive.content }
            val current = o["current"]?.jsonPrimitive?.intOrNull ?: 0
            return TimesData(available, current)
        }
    }
}
