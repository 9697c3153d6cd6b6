/*
 * Holds the water's swimming temperature as a number, which is cleared and read from the JSON
 * object's "swimmingTemperature" entry.
 */
package yo.lib.mp.model.weather.part;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;
import yo.lib.mp.model.yodata.YoNumber;

public final class Water {
    public final YoNumber swimmingTemperature = new YoNumber();

    public void clear() {
        swimmingTemperature.clear();
    }

    public void reflectJson(JsonObject json) {
        swimmingTemperature.reflectJson(JsonUtils.getObject(json, "swimmingTemperature"));
    }
}
