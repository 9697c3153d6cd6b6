package yo.lib.mp.model.location

import app.bridge.ErrorReporter

import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Chooses between the record found further back in the history and the fallback record,
 * preferring updated records, then unexpired ones, then any record with a download time.
 */
class LocationManagerDeepFindFallbackCallback internal constructor(
    private val callback: WeatherCacheRecord.Callback,
    private val fallbackRecord: WeatherCacheRecord?
) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        // An updated record from further back wins outright, even if the fallback is unexpired.
        if (record != null && record.isUpdated) {
            callback.run(record)
            return
        }

        // Only a fallback with a download time is passed on; one without it is reported and the
        // search falls through to the older record.
        if (fallbackRecord != null && !fallbackRecord.isExpired) {
            if (fallbackRecord.downloadTime != null) {
                callback.run(fallbackRecord)
                return
            } else {
                ErrorReporter.Debug.report(IllegalStateException("record.getDownloadTime() is null"))
            }
        }

        if (record != null && !record.isExpired) {
            if (record.downloadTime != null) {
                callback.run(record)
                return
            }
            ErrorReporter.Debug.report(IllegalStateException("record.getDownloadTime() is null"))
        }

        // Last resort ignores expiry, so an expired record can still be returned when it has a
        // download time; null only if neither qualifies.
        if (fallbackRecord != null && fallbackRecord.downloadTime != null) {
            callback.run(fallbackRecord)
        } else {
            callback.run(null)
        }
    }
}
