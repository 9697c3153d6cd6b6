package yo.lib.mp.model.weather;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;
import yo.lib.mp.model.weather.part.Pressure;
import yo.lib.mp.model.weather.part.Sky;
import yo.lib.mp.model.weather.part.Visibility;
import yo.lib.mp.model.weather.part.Water;
import yo.lib.mp.model.weather.part.WeatherLink;
import yo.lib.mp.model.weather.part.Wind;
import yo.lib.mp.model.yodata.YoDate;
import yo.lib.mp.model.yodata.YoNumber;

/**
 * The weather at one moment, read from a "current" response or a forecast interval.
 * source tells which ("current" or "forecast"); have is false while nothing was read.
 */
public class MomentWeather {
    public boolean have;
    public String source;
    public String error;
    public String providerId;
    public final YoNumber temperature = new YoNumber();
    public final YoNumber feelsLikeTemperature = new YoNumber();
    public final Pressure pressure = new Pressure();
    /**
     * Relative humidity, percent.
     */
    public final YoNumber humidity = new YoNumber();
    public final YoNumber dewPoint = new YoNumber();
    public final YoNumber ultraVioletIndex = new YoNumber();
    public final Sky sky = new Sky();
    public final Wind wind = new Wind();
    public final Water water = new Water();
    public final Visibility visibility = new Visibility();
    public final YoDate updateTime = new YoDate();
    public final WeatherLink link = new WeatherLink();
    private boolean expired;
    private boolean substituted;
    private JsonObject json;

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    /**
     * True when another weather stands in for this one: the forecast for the current weather
     * that is missing or expired.
     */
    public boolean isSubstituted() {
        return substituted;
    }

    public void setSubstituted(boolean substituted) {
        this.substituted = substituted;
    }

    /**
     * Takes over the weather of [other] (read again from the node it was read from).
     */
    public void setContent(MomentWeather other) {
        reflectJson(other.json, other.source);
        providerId = other.providerId;
        expired = other.expired;
    }

    public void clear() {
        have = false;
        source = null;
        error = null;
        providerId = null;
        expired = false;
        substituted = false;
        json = null;
        temperature.clear();
        feelsLikeTemperature.clear();
        pressure.clear();
        humidity.clear();
        dewPoint.clear();
        ultraVioletIndex.clear();
        sky.clear();
        wind.clear();
        water.clear();
        visibility.clear();
        updateTime.clear();
        link.readJson(null);
    }

    /**
     * Reads one moment of a response; a null node clears the weather.
     */
    public void reflectJson(JsonObject json, String source) {
        clear();
        this.json = json;
        if (json == null) return;
        have = true;
        this.source = source;
        error = JsonUtils.getString(json, "error");
        providerId = JsonUtils.getString(json, "providerId");
        temperature.reflectJson(JsonUtils.getObject(json, "temperature"));
        feelsLikeTemperature.reflectJson(JsonUtils.getObject(json, "feelsLikeTemperature"));
        pressure.reflectJson(JsonUtils.getObject(json, "pressure"));
        humidity.reflectJson(JsonUtils.getObject(json, "humidity"));
        dewPoint.reflectJson(JsonUtils.getObject(json, "dewPoint"));
        ultraVioletIndex.reflectJson(JsonUtils.getObject(json, "ultraVioletIndex"));
        sky.reflectJson(JsonUtils.getObject(json, "sky"));
        wind.reflectJson(JsonUtils.getObject(json, "wind"));
        water.reflectJson(JsonUtils.getObject(json, "water"));
        visibility.reflectJson(JsonUtils.getObject(json, "visibility"));
        updateTime.reflectJson(JsonUtils.getObject(json, "updateTime"));
        link.readJson(JsonUtils.getObject(json, "link"));
    }
}
