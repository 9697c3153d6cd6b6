/*
 * Wraps a weather record callback so the record resolved for home can be traced in the log before
 * it is passed on unchanged.
 */
package yo.lib.mp.model.location

import log.Log2

import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class LocationManagerFindBestTransientWeatherRecordClosure internal constructor(
    private val callback: WeatherCacheRecord.Callback
) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
            Log2.log("resolved home, record...\n$record")
        }
        callback.run(record)
    }
}
