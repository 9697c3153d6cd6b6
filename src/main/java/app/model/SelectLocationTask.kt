package app.model

import core.Clock
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.ThreadSwitchTask
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

/**
 * Moves the window to another location: the window's location is switched to [locationId] and
 * the landscape that the location names is opened in the landscape host. A place whose info is
 * not known yet is selected once the location server has given it; one the server doesn't know
 * fails the task. The window selects the location in the location manager once the task has
 * succeeded.
 */
class SelectLocationTask(
    private val location: Location,
    private val landscapeHost: LandscapeHost,
    val locationId: String,
) : TaskBase() {
    var landscapeId: String? = null
        private set

    init {
        setName("SelectLocationTask, locationId=$locationId")
    }

    override fun doInit() {
        if (LocationInfoCollection.getOrNull(YoModel.locationManager.resolveId(locationId)) != null) {
            select()
            return
        }
        // The download belongs to the main thread; the selection goes on on this task's thread.
        val download = LocationInfoDownloadTask(ServerLocationInfoRequest(locationId.removePrefix("gn:")))
        download.threadController = Clock.getMainThread()
        val load = ThreadSwitchTask(download, "SelectLocationTask, info download")
        load.onFinishCallback = Task2.FinishCallback { if (load.isSuccess) select() }
        add(load)
    }

    private fun select() {
        location.select(locationId)
        val id = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        landscapeId = id
        val current = landscapeHost.landscape.getLandscapeInfo()?.id
        // The landscape is left as it is when the new location shows the same one.
        if (current == id) return
        add(OpenLandscapeTask(landscapeHost, id))
    }
}
