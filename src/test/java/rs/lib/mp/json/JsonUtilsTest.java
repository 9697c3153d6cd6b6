/*
 * Checks the typed getters of JsonUtils, which return the given default instead of failing. It
 * also checks the put helpers, which leave out default or empty values. The write test nests a
 * child map, stringifies it and parses it back to see what was kept.
 */
package rs.lib.mp.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.junit.Test;

public class JsonUtilsTest {
    @Test
    public void gettersFallBackToDefaults() {
        JsonObject json = JsonUtils.parseObjectOrNull(
                "{\"b\":\"true\",\"n\":5,\"s\":\"x\",\"nul\":null,\"o\":{\"k\":1.5}}");
        // The string "true" counts as a boolean true.
        assertTrue(JsonUtils.getBoolean(json, "b", false));
        assertEquals(5, JsonUtils.getInt(json, "n", 0));
        assertEquals(1.5f, JsonUtils.getFloat(JsonUtils.getChild(json, "o"), "k", 0f), 0f);
        // absent key, null value, wrong type and null node all give the default
        assertEquals(7L, JsonUtils.getLong(json, "missing", 7L));
        assertEquals("d", JsonUtils.getString(json, "nul", "d"));
        assertEquals(3, JsonUtils.getInt(json, "s", 3));
        assertFalse(JsonUtils.getBoolean(null, "b", false));
        // getFloatValue takes no default and gives NaN for a non-number.
        assertTrue(Float.isNaN(JsonUtils.getFloatValue(json, "s")));
        assertNull(JsonUtils.getJsonArray(json, "o"));
        // A valid array and malformed text both give null rather than a JsonObject.
        assertNull(JsonUtils.parseObjectOrNull("[1,2]"));
        assertNull(JsonUtils.parseObjectOrNull("{broken"));
    }

    @Test
    public void writesSkipDefaultsAndNestedMapsShowInParent() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonUtils.putBoolean(map, "on", true);
        // With a default of false, putting false removes the earlier "on" entry.
        JsonUtils.putBoolean(map, "on", false, false);
        JsonUtils.putFloat(map, "f", Float.NaN);
        JsonUtils.putString(map, "s", null);
        Map<String, JsonElement> child = JsonUtils.getOrCreateObject(map, "child");
        JsonUtils.putLong(child, "id", 42L);
        // A second getOrCreateObject call returns the same child map, so both fields land in one
        // object.
        JsonUtils.putString(JsonUtils.getOrCreateObject(map, "child"), "name", "a");

        JsonObject json = JsonUtils.parseObjectOrNull(JsonUtils.stringify(new JsonObject(map)));
        assertEquals("{\"child\":{\"id\":42,\"name\":\"a\"}}", JsonUtils.toJsonString(json));
    }
}
