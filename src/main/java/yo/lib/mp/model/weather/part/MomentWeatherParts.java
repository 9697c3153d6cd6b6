/*
 * Helper for the weather parts that fetches a key with JsonUtils.getString and parses it as a
 * float: "0.3" gives 0.3f, and "abc" gives NaN.
 */
package yo.lib.mp.model.weather.part;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

final class MomentWeatherParts {
    private MomentWeatherParts() {
    }

    /**
     * NaN when the key is missing or not a number.
     */
    static float readFloat(JsonObject json, String key) {
        String s = JsonUtils.getString(json, key);
        if (s == null) return Float.NaN;
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }
}
