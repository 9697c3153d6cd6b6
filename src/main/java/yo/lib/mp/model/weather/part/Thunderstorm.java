/*
 * Holds whether a thunderstorm is reported, read from a JSON object; have() is true only when the
 * base entity is provided and the flag is set.
 */
package yo.lib.mp.model.weather.part;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;
import yo.lib.mp.model.yodata.YoDataEntity;

public final class Thunderstorm extends YoDataEntity {
    private boolean value;

    public boolean have() {
        return isProvided() && value;
    }

    @Override
    public void clear() {
        value = false;
        super.clear();
    }

    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        // Only the exact string "true" sets the flag; any other string or null clears it.
        value = "true".equals(JsonUtils.getString(json, "value"));
    }
}
