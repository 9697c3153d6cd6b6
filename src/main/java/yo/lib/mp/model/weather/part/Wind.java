/*
 * Groups the wind's speed, gust speed and direction, which are cleared together and each read from
 * its own entry of one JSON object.
 */
package yo.lib.mp.model.weather.part;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;
import yo.lib.mp.model.yodata.YoNumber;

public final class Wind {
    public final YoNumber speed = new YoNumber();
    public final YoNumber gustsSpeed = new YoNumber();
    public final WindDirection direction = new WindDirection();

    public void clear() {
        speed.clear();
        gustsSpeed.clear();
        direction.clear();
    }

    public void reflectJson(JsonObject json) {
        speed.reflectJson(JsonUtils.getObject(json, "speed"));
        gustsSpeed.reflectJson(JsonUtils.getObject(json, "gustsSpeed"));
        // The direction entry also carries a "variable" flag, which WindDirection reads alongside
        // the number.
        direction.reflectJson(JsonUtils.getObject(json, "direction"));
    }
}
