/*
 * Finds the device's place within a time limit. After checking that a location service exists, it
 * arms a timer. It then either runs one last-location request (fast mode) or listens for location
 * changes while the monitor is asked to monitor. The first usable fix starts one info download,
 * whose result goes to the monitor and into locationInfo before done(). doFinish cancels the timer
 * and, only if monitoring began, unsubscribes and releases it.
 */
package yo.lib.mp.model.location

import app.task.GeoLocation
import app.task.HolderTask
import core.Clock
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * Finds where the device is and downloads the info of that place: with [fastDetection] the last
 * fix the device knows is taken when there is one, else the task waits for a new fix. The place
 * becomes the monitor's last geo-location. Fails when no fix comes within [timeoutMs].
 */
class GeoLocationRequestTask(private val monitor: GeoLocationMonitor) : Task2() {
    var fastDetection = false

    /**
     * In ms. The timer is armed at start and cancelled only at finish, so the fix and the download
     * share this limit.
     */
    var timeoutMs = 20000L

    /**
     * The place found; null until the task has succeeded.
     */
    var locationInfo: LocationInfo? = null
        private set

    private var lastLocationTask: HolderTask? = null
    private var infoTask: LocationInfoDownloadTask? = null
    /**
     * True only between waitForFix and doFinish, so doFinish releases monitoring exactly once, and
     * only when it was requested.
     */
    private var isMonitoring = false

    init {
        name = "GeoLocationRequestTask"
    }

    private val onTimeout: () -> Unit = {
        if (!isFinished) errorFinish(RsError("timeout", Strings.localize("Error"), "no location within $timeoutMs ms"))
    }

    override fun doStart() {
        val service = monitor.locationService
        if (service == null) {
            errorFinish(RsError("error", Strings.localize("Error"), "location service missing"))
            return
        }
        Clock.timer().schedule(onTimeout, timeoutMs)
        if (!fastDetection) {
            waitForFix()
            return
        }
        val task = service.requestLocation()
        lastLocationTask = task
        task.onFinishSignal.add(onLastLocationFinish)
        task.start()
    }

    private val onLastLocationFinish = EventListener<Event> { e ->
        val task = (e as TaskEvent).task as HolderTask
        lastLocationTask = null
        // A cancel or timeout may already have finished the task before this listener runs.
        if (isFinished) return@EventListener
        val location = task.payload
        // A failed or empty last-location request falls back to waiting for a live fix instead of
        // failing the task.
        if (task.isSuccess && location != null) downloadInfo(location) else waitForFix()
    }

    private fun waitForFix() {
        val service = monitor.locationService ?: return
        service.onLocationChange.add(onFix)
        monitor.requestMonitoring()
        isMonitoring = true
    }

    private val onFix = EventListener<GeoLocation?> { location ->
        if (location == null || isFinished || infoTask != null) return@EventListener
        downloadInfo(location)
    }

    private fun downloadInfo(location: GeoLocation) {
        val request = ServerLocationInfoRequest(location.latitude.toFloat(), location.longitude.toFloat())
        request.clientItem = name
        val task = LocationInfoDownloadTask(request)
        infoTask = task
        task.onFinishSignal.add(EventListener<Event> {
            infoTask = null
            if (isFinished) return@EventListener
            if (!task.isSuccess) {
                errorFinish(task.error ?: RsError("error", Strings.localize("Error")))
                return@EventListener
            }
            val info = task.info ?: return@EventListener errorFinish(RsError("error", Strings.localize("Error"), "info missing"))
            // The fix's coordinates and accuracy are recorded, not positions from the downloaded
            // info.
            monitor.locationInfoKnown(location.latitude, location.longitude, Double.NaN, location.accuracy, info)
            locationInfo = info
            done()
        })
        task.start()
    }

    override fun doCancel() {
        lastLocationTask?.cancel()
        infoTask?.cancel()
    }

    override fun doFinish(e: TaskEvent) {
        Clock.timer().cancel(onTimeout)
        if (isMonitoring) {
            isMonitoring = false
            monitor.locationService?.onLocationChange?.remove(onFix)
            monitor.releaseMonitoring()
        }
    }
}
