/*
 * Handles one step of a backward search through visited geo-locations. It measures how far the old
 * location lies from the current home. From that distance and the cached record, it either ends
 * the search or asks the manager to try the previous visited index, keeping this record as a
 * fallback.
 */
package yo.lib.mp.model.location

import log.Log2
import geo.NearCategoryRepository

import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Checks the weather record of an old geo-location; when it is not fresh enough,
 * continues the search with the previous visited geo-location.
 */
class LocationManagerDeepFindBestTransientWeatherRecordClosure internal constructor(
    private val oldInfo: LocationInfo,
    private val manager: LocationManager,
    private val callback: WeatherCacheRecord.Callback,
    private val requestId: String,
    private val visitedGeoLocationIndex: Int
) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        val location = oldInfo.earthPosition
        val geoLocationInfo = manager.geoLocationInfo
        val homeLocationInfo = LocationInfoCollection.get(
            checkNotNull(geoLocationInfo.getLocationId())
        )
        val homePoint = homeLocationInfo.earthPosition
        // Distance is compared with a radius in meters and logged divided by 1000; with a radius
        // of 10000, a distance of 12000 ends the search with null.
        val distance = NearCategoryRepository.distance(
            location.latitude,
            location.longitude,
            homePoint.latitude,
            homePoint.longitude
        )
        val radius = manager.transientWeatherRadiusMeters
        val insideRadius = distance < radius
        // A null record counts as neither updated nor loaded, so inside the radius it always leads
        // to the deeper search.
        val isUpdated = record != null && record.isUpdated
        val isWeatherLoaded = record != null && record.isWeatherLoaded
        if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
            Log2.log(
                "old geo-location, name=${oldInfo.name}, id=${oldInfo.id}, distance=${distance / 1000}, insideRadius=$insideRadius, isExpired=${record != null && record.isExpired}, isUpdated=${if (record != null) isUpdated else "null"}, isWeatherLoaded=${if (record != null)  isWeatherLoaded else "null"}, home name=${homeLocationInfo.name}"
            )
        }
        if (!insideRadius) {
            callback.run(null)
            return
        }
        if (isWeatherLoaded && isUpdated) {
            callback.run(record)
            return
        }
        manager.deepFindBestTransientWeatherRecord(
            requestId,
            visitedGeoLocationIndex - 1,
            LocationManagerDeepFindFallbackCallback(callback, record)
        )
    }
}
