package json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import rs.lib.mp.json.JsonUtils

/**
 * Casts and conversions of kotlinx json elements. The as/to casts to an object throw
 * IllegalArgumentException when the element is not an object.
 */
object JsonHelper {
    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    @JvmStatic
    fun asObject(json: JsonElement): JsonObject = json.jsonObject

    @JvmStatic
    fun asJsonObject(json: JsonElement): JsonObject = json.jsonObject

    @JvmStatic
    fun toJsonObject(json: JsonElement): JsonObject = json.jsonObject

    /**
     * Null when the element is not an array.
     */
    @JvmStatic
    fun asJsonArray(json: JsonElement): JsonArray? = json as? JsonArray

    @JvmStatic
    fun asLong(value: JsonPrimitive): Long = value.long

    @JvmStatic
    fun asBoolean(value: JsonPrimitive): Boolean = value.boolean

    @JvmStatic
    fun fromBoolean(value: Boolean): JsonPrimitive = JsonPrimitive(value)

    @JvmStatic
    fun fromLong(value: Long): JsonPrimitive = JsonPrimitive(value)

    @JvmStatic
    fun getString(json: JsonElement?, key: String): String? = JsonUtils.getString(json, key)

    @JvmStatic
    fun getInt(json: JsonElement?, key: String, default: Int): Int = JsonUtils.getInt(json, key, default)

    @JvmStatic
    fun getBoolean(json: JsonElement?, key: String, default: Boolean): Boolean = JsonUtils.getBoolean(json, key, default)

    /**
     * The whole object as json text, kept as the extra data of an entry.
     */
    @JvmStatic
    fun getExtra(json: JsonObject): String = JsonUtils.stringify(json)
}
