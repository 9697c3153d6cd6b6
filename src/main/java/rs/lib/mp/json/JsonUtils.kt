/*
 * Text comes in through the parse methods and goes out through stringify. Every getter goes
 * through findJsonElement, which treats a JSON null the same as a missing key. The typed getters
 * then narrow the value to a primitive, convert it with kotlinx's orNull accessors and fall back
 * to the caller's default. Setters edit a plain MutableMap, and a null, a value equal to the
 * default or a NaN removes the key instead of storing it, so such keys read back as the default.
 * Many members only forward under another name, and the top-level functions at the end forward to
 * the object.
 */
package rs.lib.mp.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Reads and writes values of kotlinx json trees. Getters take a null node or a missing key as
 * absent and return the default; setters write into the mutable map a JsonObject is built from.
 */
object JsonUtils {
    @JvmStatic
    fun parse(text: String?): JsonElement? {
        if (text == null) return null
        // Unlike parseObjectOrNull, malformed text throws SerializationException here, and the
        // text null parses to JsonNull rather than to a Kotlin null.
        return Json.parseToJsonElement(text)
    }

    /**
     * Takes non-null text only; malformed text throws, as in parse.
     */
    @JvmStatic
    fun parseJson(text: String): JsonElement = Json.parseToJsonElement(text)

    /**
     * Null when the text is null, does not parse or is not an object.
     */
    @JvmStatic
    fun parseObjectOrNull(text: String?): JsonObject? {
        if (text == null) return null
        return try {
            // Valid text that is not an object, such as "[1]" or "3", casts to null here.
            Json.parseToJsonElement(text) as? JsonObject
        } catch (e: SerializationException) {
            null
        }
    }

    @JvmStatic
    fun parseJsonObject(text: String?): JsonObject? = parseObjectOrNull(text)

    @JvmStatic
    fun stringify(json: JsonElement?): String = (json ?: JsonNull).toString()

    @JvmStatic
    fun toJsonString(json: JsonElement?): String = stringify(json)

    @JvmStatic
    fun findJsonElement(json: JsonElement?, key: String): JsonElement? {
        // A node that is not an object, such as an array, gives null, and so does a missing key.
        val value = (json as? JsonObject)?.get(key)
        // A key holding JSON null reads as absent, so {"a":null} and {} both give null for "a".
        return if (value is JsonNull) null else value
    }

    @JvmStatic
    fun getElement(json: JsonElement?, key: String): JsonElement? = findJsonElement(json, key)

    @JvmStatic
    fun hasKey(json: JsonElement?, key: String): Boolean = (json as? JsonObject)?.containsKey(key) == true

    @JvmStatic
    fun findJsonObject(json: JsonElement?, key: String): JsonObject? = findJsonElement(json, key) as? JsonObject

    /**
     * getJsonObject, getChild and getObject all return findJsonObject's result unchanged.
     */
    @JvmStatic
    fun getJsonObject(json: JsonElement?, key: String): JsonObject? = findJsonObject(json, key)

    @JvmStatic
    fun getChild(json: JsonElement?, key: String): JsonObject? = findJsonObject(json, key)

    @JvmStatic
    fun getObject(json: JsonElement?, key: String): JsonObject? = findJsonObject(json, key)

    /**
     * An object or primitive under the key gives null, not an error.
     */
    @JvmStatic
    fun getJsonArray(json: JsonElement?, key: String): JsonArray? = findJsonElement(json, key) as? JsonArray

    @JvmStatic
    fun getArray(json: JsonElement?, key: String): JsonArray? = getJsonArray(json, key)

    /**
     * Objects and arrays under the key give null here, so the typed getters below fall back to
     * their default for them.
     */
    private fun primitive(json: JsonElement?, key: String): JsonPrimitive? = findJsonElement(json, key) as? JsonPrimitive

    @JvmStatic
    @JvmOverloads
    fun getString(json: JsonElement?, key: String, default: String? = null): String? =
        primitive(json, key)?.content ?: default

    @JvmStatic
    fun getStringOrNull(json: JsonElement?, key: String): String? = getString(json, key)

    /**
     * Accepts true/false literals and their quoted forms.
     */
    @JvmStatic
    fun getBoolean(json: JsonElement?, key: String, default: Boolean): Boolean =
        primitive(json, key)?.booleanOrNull ?: default

    /**
     * Null when the value is missing or not a boolean.
     */
    @JvmStatic
    fun getNullableBoolean(json: JsonElement?, key: String): Boolean? = primitive(json, key)?.booleanOrNull

    /**
     * A value that intOrNull can't read, such as 2.5, gives the default.
     */
    @JvmStatic
    fun getInt(json: JsonElement?, key: String, default: Int): Int = primitive(json, key)?.intOrNull ?: default

    /**
     * Reads an Int, like getInt, so a fractional value also gives the default.
     */
    @JvmStatic
    fun getNumber(json: JsonElement?, key: String, default: Int): Int = getInt(json, key, default)

    @JvmStatic
    fun getLong(json: JsonElement?, key: String, default: Long): Long = primitive(json, key)?.longOrNull ?: default

    @JvmStatic
    @JvmOverloads
    fun getFloat(json: JsonElement?, key: String, default: Float = Float.NaN): Float =
        primitive(json, key)?.floatOrNull ?: default

    @JvmStatic
    fun getFloatOrDefault(json: JsonElement?, key: String, default: Float): Float = getFloat(json, key, default)

    /**
     * NaN when the value is missing or not a number.
     */
    @JvmStatic
    fun getFloatValue(json: JsonElement?, key: String): Float = getFloat(json, key, Float.NaN)

    /**
     * A null value removes the key.
     */
    @JvmStatic
    fun put(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value == null) {
            // Removing the key, rather than storing JSON null, leaves it absent, so hasKey is
            // false afterwards.
            map.remove(key)
            return
        }
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) = put(map, key, value)

    @JvmStatic
    fun putElement(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) {
        if (value == null) {
            map.remove(key)
            return
        }
        // A JsonNull value is stored as given: hasKey then finds the key, while findJsonElement
        // reads it as absent.
        map[key] = value
    }

    @JvmStatic
    fun putJsonArray(map: MutableMap<String, JsonElement>, key: String, value: JsonArray?) = putElement(map, key, value)

    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean) {
        // Always writes, even when the value equals the default a reader would use.
        map[key] = JsonPrimitive(value)
    }

    /**
     * A value equal to the default is not written, and an earlier one is removed.
     */
    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) {
        // For example, value false with default false removes the key, and getBoolean with default
        // false then reads false back.
        if (value == default) {
            map.remove(key)
            return
        }
        putBoolean(map, key, value)
    }

    @JvmStatic
    fun putNullableBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean?) {
        if (value == null) {
            map.remove(key)
            return
        }
        putBoolean(map, key, value)
    }

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int, default: Int) {
        // Same rule as putBoolean with a default: putInt(map, "n", 0, 0) removes "n".
        if (value == default) {
            map.remove(key)
            return
        }
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putNumber(map: MutableMap<String, JsonElement>, key: String, value: Number) {
        map[key] = JsonPrimitive(value)
    }

    /**
     * NaN is not valid json, so it removes the key and reads back as absent.
     */
    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        if (value.isNaN()) {
            map.remove(key)
            return
        }
        map[key] = JsonPrimitive(value)
    }

    /**
     * The returned map backs the JsonObject stored under the key, so later writes into it show in
     * the parent. An object already there is copied into the new map first.
     */
    @JvmStatic
    fun getOrCreateObject(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        // Each call builds a fresh map and replaces the stored object, so a map returned by an
        // earlier call for the same key no longer shows in the parent; write through the latest
        // one.
        val child = LinkedHashMap<String, JsonElement>()
        (map[key] as? JsonObject)?.let { child.putAll(it) }
        map[key] = JsonObject(child)
        return child
    }

    @JvmStatic
    fun getOrCreateMap(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> =
        getOrCreateObject(map, key)
}

/**
 * These top-level functions behave exactly as the JsonUtils members they call.
 */
fun getBoolean(json: JsonElement?, key: String, default: Boolean): Boolean = JsonUtils.getBoolean(json, key, default)

fun getFloat(json: JsonElement?, key: String, default: Float): Float = JsonUtils.getFloat(json, key, default)

fun setBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean) = JsonUtils.putBoolean(map, key, value)

fun setBooleanWithDefault(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) =
    JsonUtils.putBoolean(map, key, value, default)

fun setFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) = JsonUtils.putFloat(map, key, value)
