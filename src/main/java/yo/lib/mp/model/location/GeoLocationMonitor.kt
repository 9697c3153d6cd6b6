package yo.lib.mp.model.location

import app.task.GeoLocation
import app.task.GeoLocationMonitor2
import log.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskEvent

/**
 * Follows the device's location for the location manager: while monitoring is requested it runs
 * the device's location service, downloads the info of each new place found, and keeps the last
 * geo-location in [LocationManager.geoLocationInfo] and the places visited in
 * [visitedLocationIds].
 */
class GeoLocationMonitor(private val manager: LocationManager) {
    /**
     * Fired when the last geo-location changes.
     */
    @JvmField
    val onLastGeoLocationChange = Signal<Event?>()

    /**
     * Ids of the places the device was found at, the latest last.
     */
    val visitedLocationIds = ArrayList<String>()

    private var monitoringCount = 0
    private var highAccuracyCount = 0
    private var infoTask: LocationInfoDownloadTask? = null
    private var isStarted = false

    /**
     * The device's location service; a new one takes over a running monitoring.
     */
    var locationService: GeoLocationMonitor2? = null
        set(value) {
            val old = field
            if (old === value) return
            if (old != null) {
                old.onLocationChange.remove(onLocationChange)
                old.stop()
            }
            field = value
            if (value == null) return
            value.onLocationChange.add(onLocationChange)
            value.setHighAccuracy(highAccuracyCount > 0)
            if (monitoringCount > 0) value.start()
        }

    fun start() {
        isStarted = true
    }

    fun dispose() {
        infoTask?.let {
            it.onFinishSignal.remove(onInfoTaskFinish)
            it.cancel()
        }
        infoTask = null
        locationService = null
        isStarted = false
    }

    fun requestMonitoring() {
        monitoringCount++
        if (monitoringCount == 1) locationService?.start()
    }

    fun releaseMonitoring() {
        check(monitoringCount > 0) { "monitoring not requested" }
        monitoringCount--
        if (monitoringCount == 0) locationService?.stop()
    }

    fun requestHighAccuracy() {
        highAccuracyCount++
        if (highAccuracyCount == 1) locationService?.setHighAccuracy(true)
    }

    fun releaseHighAccuracy() {
        check(highAccuracyCount > 0) { "high accuracy not requested" }
        highAccuracyCount--
        if (highAccuracyCount == 0) locationService?.setHighAccuracy(false)
    }

    private val onLocationChange = EventListener<GeoLocation?> { location ->
        if (location != null) downloadInfo(location)
    }

    /**
     * Asks for the info of the place at [location]; a download still running for an earlier fix is
     * left to finish.
     */
    private fun downloadInfo(location: GeoLocation) {
        val downloader = manager.locationInfoDownloader
        if (downloader != null) {
            if (!downloader.isPending()) downloader.download(location, false)
            return
        }
        if (infoTask != null) return
        val request = ServerLocationInfoRequest(location.latitude.toFloat(), location.longitude.toFloat())
        request.clientItem = "geoLocation"
        val task = LocationInfoDownloadTask(request)
        task.onFinishSignal.add(onInfoTaskFinish)
        infoTask = task
        pendingLocation = location
        task.start()
    }

    private var pendingLocation: GeoLocation? = null

    private val onInfoTaskFinish = EventListener<Event> { e ->
        val task = (e as TaskEvent).task as LocationInfoDownloadTask
        infoTask = null
        val location = pendingLocation ?: return@EventListener
        pendingLocation = null
        if (!task.isSuccess) {
            Log2.error("GeoLocationMonitor, location info download failed, ${task.error}")
            return@EventListener
        }
        val info = task.info ?: return@EventListener
        locationInfoKnown(location.latitude, location.longitude, Double.NaN, location.accuracy, info)
    }

    /**
     * The device is at the place of [info]: it becomes the last geo-location and the latest
     * visited one.
     */
    fun locationInfoKnown(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, info: LocationInfo) {
        if (LocationInfoCollection.getOrNull(info.id) == null) {
            LocationInfoCollection.put(info)
        }
        val id = info.id
        visitedLocationIds.remove(id)
        visitedLocationIds.add(id)
        while (visitedLocationIds.size > MAX_VISITED_COUNT) visitedLocationIds.removeAt(0)
        val geoInfo = manager.geoLocationInfo
        val isNewPlace = geoInfo.locationId != id
        geoInfo.locationId = id
        geoInfo.setCoordinates(latitude, longitude)
        geoInfo.setFix(altitude, accuracy)
        geoInfo.apply()
        Log2.log("GeoLocationMonitor.locationInfoKnown(), id=$id, altitude=$altitude, accuracy=$accuracy")
        if (isNewPlace) onLastGeoLocationChange.dispatch(null)
    }

    companion object {
        /**
         * Max number of visited places kept.
         */
        const val MAX_VISITED_COUNT = 10
    }
}
