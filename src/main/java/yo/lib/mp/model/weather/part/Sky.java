package yo.lib.mp.model.weather.part;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;
import yo.lib.mp.model.yodata.YoString;

/**
 * Clouds ("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"), the clouds that come
 * next, precipitation and thunderstorm.
 */
public final class Sky {
    public final YoString clouds = new YoString();
    public final YoString cloudsNext = new YoString();
    public final Precipitation precipitation = new Precipitation();
    public final Thunderstorm thunderstorm = new Thunderstorm();
    /**
     * The sky in words: the server's "description", else the clouds id.
     */
    public final YoString description = new YoString();

    public boolean isOvercast() {
        return "overcast".equals(clouds.getValue());
    }

    /**
     * 1 when overcast, else 0.
     */
    public float getOvercastTransitionPhase() {
        return isOvercast() ? 1f : 0f;
    }

    /**
     * How far the sky has gone from clouds to cloudsNext; the weather gives no time for that
     * change, so the current clouds stand whole (0).
     */
    public float getCloudsTransitionPhase() {
        return 0f;
    }

    public void clear() {
        clouds.clear();
        cloudsNext.clear();
        precipitation.clear();
        thunderstorm.clear();
        description.clear();
    }

    public void reflectJson(JsonObject json) {
        clouds.reflectJson(JsonUtils.getObject(json, "clouds"));
        cloudsNext.reflectJson(JsonUtils.getObject(json, "cloudsNext"));
        precipitation.reflectJson(JsonUtils.getObject(json, "precipitation"));
        thunderstorm.reflectJson(JsonUtils.getObject(json, "thunderstorm"));
        description.reflectJson(JsonUtils.getObject(json, "description"));
        if (description.getValue() == null) {
            description.setValue(clouds.getValue());
        }
    }
}
