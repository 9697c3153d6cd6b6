/*
 * Hands location info downloads to a background worker and remembers the location it was last
 * asked for. A download counts as pending only while the worker reports a scheduled download and a
 * location has been recorded, and starting another one while pending throws.
 */
package location

import app.task.GeoLocation
import yo.host.work.DownloadGeoLocationInfoWorker
import yo.lib.mp.model.location.LocationInfoDownloader

class WorkerLocationDownloader : LocationInfoDownloader() {
    private var pendingLocation: GeoLocation? = null

    override fun cancel() {
        DownloadGeoLocationInfoWorker.cancelDownload()
    }

    /**
     * Disposing only cancels the scheduled worker download.
     */
    override fun dispose() {
        cancel()
    }

    override fun download(location: GeoLocation, force: Boolean) {
        if (isPending()) {
            throw IllegalStateException("WorkerLocationInfoDownloader is pending")
        }
        pendingLocation = location
        DownloadGeoLocationInfoWorker.enqueueDownload(
            location.latitude,
            location.longitude,
            Double.NaN,
            location.accuracy,
            "wlid"
        )
    }

    override fun isPending(): Boolean {
        return DownloadGeoLocationInfoWorker.isDownloadScheduled() && pendingLocation != null
    }

    override fun getPendingLocation(): GeoLocation? {
        return pendingLocation
    }
}
