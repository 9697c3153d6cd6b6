package yo.lib.mp.model.location

import app.task.GeoLocation

/**
 * Downloads the info of the place where the device was found, on behalf of
 * [GeoLocationMonitor]; when the download is done the downloader hands the info to
 * [GeoLocationMonitor.locationInfoKnown].
 */
abstract class LocationInfoDownloader {
    abstract fun download(location: GeoLocation, force: Boolean)

    abstract fun isPending(): Boolean

    abstract fun getPendingLocation(): GeoLocation?

    abstract fun cancel()

    abstract fun dispose()
}
