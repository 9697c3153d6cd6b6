/*
 * Keeps a MomentWeather beside the base record's JSON, and reads each download into it under the
 * "current" key, reusing the same instance.
 */
package yo.lib.mp.model.weather.cache;

import kotlinx.serialization.json.JsonObject;

import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherRequest;

/**
 * The record of a "current" request, with its weather read.
 */
public final class CurrentWeatherRecord extends WeatherCacheRecord {
    private final MomentWeather weather = new MomentWeather();

    public CurrentWeatherRecord(WeatherRequest request) {
        super(request);
    }

    public MomentWeather getWeather() {
        return weather;
    }

    @Override
    public void setJson(JsonObject json) {
        // The base first stores the JSON and clears the error.
        super.setJson(json);
        weather.reflectJson(json, "current");
    }
}
