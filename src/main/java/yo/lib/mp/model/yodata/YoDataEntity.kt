/*
 * Base for a JSON-backed value that may be absent. error is null when a value is present, UNKNOWN
 * when nothing was provided, or otherwise an error text, and source says where the data came from.
 * reflectJson reads these fields through JsonUtil, and fillMap and toJsonObject write them back.
 * Subclasses override both methods to add their own value and call super first, so the shared
 * fields are always handled the same way.
 */
package yo.lib.mp.model.yodata

import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtil
import kotlinx.serialization.builtins.serializer

open class YoDataEntity {
    @JvmField
    var error: String? = null
    @JvmField
    var source: String? = null

    open fun clear() {
        error = UNKNOWN
        source = null
    }

    /**
     * A missing error key resets error to null, but a missing source key leaves the previous
     * source as it was.
     */
    open fun deserialize(decoder: JsonDecoder, node: JsonObject) {
        val o: JsonElement? = node["error"]
        if (o != null) {
            error = decoder.json.decodeFromJsonElement(String.serializer(), o)
        } else {
            error = null
        }

        node["source"]?.let {
            source = decoder.json.decodeFromJsonElement(String.serializer(), it)
        }
    }

    /**
     * Used to reconstruct json
     */
    open fun fillMap(map: MutableMap<String, JsonElement>) {
        // Entities whose error is null or UNKNOWN write neither error nor source, so a plain
        // provided value carries no extra keys.
        if (error == null || error == UNKNOWN) {
            return
        }
        JsonUtil.putString(map, "error", error)
        JsonUtil.putString(map, "source", source)
    }

    open val isProvided: Boolean
        get() = error != UNKNOWN
    /**
     * Reads the entity from a json node, a null node means not provided
     */
    open fun reflectJson(json: JsonObject?) {
        if (json == null) {
            error = UNKNOWN
            source = null
            return
        }
        error = JsonUtil.getString(json, "error")
        source = JsonUtil.getString(json, "source")
    }

    fun setDataEntity(other: YoDataEntity) {
        error = other.error
        source = other.source
    }

    fun toJsonObject(): JsonObject? {
        val map = LinkedHashMap<String, JsonElement>()
        fillMap(map)
        // An entity that writes nothing, such as a not-provided base entity, yields null rather
        // than an empty object.
        if (map.isEmpty()) return null
        return JsonObject(map)
    }

    override fun toString(): String {
        return "YoDataEntity"
    }

    companion object {
        const val UNKNOWN = "notProvided"
    }
}
