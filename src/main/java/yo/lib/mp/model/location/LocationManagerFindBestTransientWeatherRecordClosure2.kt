package yo.lib.mp.model.location

import log.Log2

import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Ends the search over visited geo-locations: passes the record found to the callback, adding a
 * trace line when tracing is on.
 */
class LocationManagerFindBestTransientWeatherRecordClosure2 internal constructor(
    private val callback: WeatherCacheRecord.Callback
) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
            Log2.log("visited geo-locations searched, record...\n$record")
        }
        callback.run(record)
    }
}
