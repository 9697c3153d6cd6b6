package yo.lib.mp.model.weather.part;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;
import yo.lib.mp.model.yodata.YoNumber;

/**
 * The direction the wind blows from, in degrees; variable when it keeps changing.
 */
public final class WindDirection extends YoNumber {
    public boolean variable;

    @Override
    public void clear() {
        variable = false;
        super.clear();
    }

    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        variable = "true".equals(JsonUtils.getString(json, "variable"));
    }
}
