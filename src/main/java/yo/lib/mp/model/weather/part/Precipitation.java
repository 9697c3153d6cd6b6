package yo.lib.mp.model.weather.part;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;
import yo.lib.mp.model.yodata.YoDataEntity;

/**
 * Precipitation of a weather moment: mode "rain", "snow" or "hail" (null when none), its intensity
 * and its probability (0..1, NaN when unknown).
 */
public final class Precipitation extends YoDataEntity {
    public String mode;
    public String intensity;
    public float probability = Float.NaN;

    public boolean have() {
        return isProvided() && mode != null;
    }

    public boolean isPrecipitation() {
        return have();
    }

    public boolean isRain() {
        return have() && "rain".equals(mode);
    }

    public boolean isHail() {
        return have() && "hail".equals(mode);
    }

    @Override
    public void clear() {
        mode = null;
        intensity = null;
        probability = Float.NaN;
        super.clear();
    }

    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        mode = JsonUtils.getString(json, "mode");
        intensity = JsonUtils.getString(json, "intensity");
        probability = MomentWeatherParts.readFloat(json, "probability");
    }
}
