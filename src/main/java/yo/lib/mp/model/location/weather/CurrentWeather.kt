package yo.lib.mp.model.location.weather

import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * The current weather of a location, taken from its cache record.
 */
class CurrentWeather : WeatherUpdater("current") {
    @JvmField
    val weather = MomentWeather()

    /**
     * No record or no weather in it leaves the weather cleared.
     */
    public override fun reflectRecord(record: WeatherCacheRecord?) {
        weather.reflectJson(record?.json, "current")
        if (record == null) return
        weather.setExpired(record.isExpired)
        if (weather.providerId == null) {
            weather.providerId = record.providerId
        }
    }

    override fun toString(): String {
        return "have=${weather.have}, expired=${weather.isExpired}, temperature=${weather.temperature}, providerId=${weather.providerId}"
    }
}
