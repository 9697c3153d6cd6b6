package yo.lib.mp.model.weather.part;

import yo.lib.mp.model.weather.PrecipitationStyles;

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

    /**
     * The density of the falling particles for the mode and intensity (PrecipitationStyles; an
     * unknown intensity counts as "regular"), 0 when there is no precipitation.
     */
    public float resolveDensity() {
        if (!have()) return 0f;
        java.util.Map<String, PrecipitationStyles.Style> styles = "snow".equals(mode) ? PrecipitationStyles.SNOW : PrecipitationStyles.RAIN;
        PrecipitationStyles.Style style = styles.get(intensity);
        if (style == null) style = styles.get("regular");
        return style.getDensity();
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
