/*
 * Offers static JSON helpers in two families: null-tolerant reads on org.json objects, and thin
 * delegates to JsonUtils for kotlinx.serialization trees. Several pairs are aliases with the same
 * body, such as putString and setString, putInt and setInt, and findElement and getElementOrNull.
 * Write helpers change the given mutable map in place rather than returning a new tree.
 */
package app.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import core.Logger;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonUtils;

public abstract class JsonUtil {
    public static String toJsonString(JSONObject json) {
        // Null in gives null out instead of throwing.
        if (json == null) {
            return null;
        }
        return json.toString();
    }

    public static String getString(JSONObject json, String key) {
        // Same as getStringOrDefault with a null default.
        return getStringOrDefault(json, key, null);
    }

    /**
     * defaultValue is returned for a null object, an absent key or a failed read; only the failed
     * read is logged.
     */
    public static String getStringOrDefault(JSONObject json, String key, String defaultValue) {
        if (json == null) {
            return defaultValue;
        }
        // The presence check keeps an absent key from reaching json.getString, which reports it
        // with a JSONException; so missing keys return silently without going through the logging
        // path.
        if (!json.has(key)) {
            return defaultValue;
        }
        try {
            return json.getString(key);
        } catch (JSONException e) {
            // Logs through core.Logger, not the app.bridge.Logger interface.
            Logger.logError(e);
            return defaultValue;
        }
    }

    // The same reads and writes over kotlinx json trees, as in JsonUtils: a null node or missing
    // key gives the default, and a null value written removes the key.

    public static JsonElement parse(String text) {
        return JsonUtils.parseJson(text);
    }

    public static JsonObject parseObject(String text) {
        // Delegates to parseObjectOrNull, so callers must check the result for null.
        return JsonUtils.parseObjectOrNull(text);
    }

    public static String stringify(JsonElement json) {
        return JsonUtils.stringify(json);
    }

    public static JsonElement findElement(JsonElement json, String key) {
        return JsonUtils.findJsonElement(json, key);
    }

    public static JsonElement getElementOrNull(JsonElement json, String key) {
        // Same call as findElement.
        return JsonUtils.findJsonElement(json, key);
    }

    /**
     * Walks a path of keys split by "/" down nested objects; null where a step is missing.
     */
    public static JsonElement findByPath(JsonElement json, String path) {
        JsonElement e = json;
        // String.split drops trailing empty pieces, so "a/b/" walks just "a" then "b"; each step
        // looks the key up in the element reached so far.
        for (String key : path.split("/")) {
            e = JsonUtils.findJsonElement(e, key);
            // Stops at the first missing step, so "a/x/b" returns null once "x" is absent.
            if (e == null) {
                return null;
            }
        }
        return e;
    }

    public static JsonObject getJsonObject(JsonElement json, String key) {
        return JsonUtils.findJsonObject(json, key);
    }

    public static String getString(JsonElement json, String key) {
        return JsonUtils.getString(json, key, null);
    }

    public static String getString(JsonElement json, String key, String defaultValue) {
        return JsonUtils.getString(json, key, defaultValue);
    }

    public static boolean getBoolean(JsonElement json, String key, boolean defaultValue) {
        return JsonUtils.getBoolean(json, key, defaultValue);
    }

    public static int getInt(JsonElement json, String key, int defaultValue) {
        return JsonUtils.getInt(json, key, defaultValue);
    }

    public static float getFloat(JsonElement json, String key, float defaultValue) {
        return JsonUtils.getFloat(json, key, defaultValue);
    }

    public static float readFloat(JsonElement json, String key) {
        // Unlike getFloat, takes no default; the missing-key behaviour is whatever
        // JsonUtils.getFloatValue does.
        return JsonUtils.getFloatValue(json, key);
    }

    public static void putString(Map<String, JsonElement> map, String key, String value) {
        JsonUtils.putString(map, key, value);
    }

    public static void setString(Map<String, JsonElement> map, String key, String value) {
        // Alias of putString.
        JsonUtils.putString(map, key, value);
    }

    public static void setBoolean(Map<String, JsonElement> map, String key, boolean value) {
        JsonUtils.putBoolean(map, key, value);
    }

    public static void putBoolean(Map<String, JsonElement> map, String key, boolean value, boolean defaultValue) {
        JsonUtils.putBoolean(map, key, value, defaultValue);
    }

    public static void setBooleanWithDefault(Map<String, JsonElement> map, String key, boolean value, boolean defaultValue) {
        // Alias of the four-argument putBoolean; both pass value and defaultValue through
        // unchanged.
        JsonUtils.putBoolean(map, key, value, defaultValue);
    }

    public static void putInt(Map<String, JsonElement> map, String key, int value) {
        // The int goes through JsonUtils.putNumber, while floats use the separate putFloat.
        JsonUtils.putNumber(map, key, value);
    }

    public static void setInt(Map<String, JsonElement> map, String key, int value) {
        JsonUtils.putNumber(map, key, value);
    }

    public static void putFloat(Map<String, JsonElement> map, String key, float value) {
        JsonUtils.putFloat(map, key, value);
    }

    public static void setFloat(Map<String, JsonElement> map, String key, float value) {
        JsonUtils.putFloat(map, key, value);
    }

    public static Map<String, JsonElement> putObject(Map<String, JsonElement> map, String key) {
        // Returns the map JsonUtils.getOrCreateObject yields for key, so callers can add child
        // entries through it.
        return JsonUtils.getOrCreateObject(map, key);
    }
}
