package app.model

import rs.lib.mp.task.TaskBase
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location

/**
 * Moves the window to another location: the window's location is switched to [locationId] and
 * the landscape that the location names is opened in the landscape host. The window selects the
 * location in the location manager once the task has succeeded.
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
        location.select(locationId)
        val id = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        landscapeId = id
        val current = landscapeHost.landscape.getLandscapeInfo()?.id
        // The landscape is left as it is when the new location shows the same one.
        if (current == id) return
        add(OpenLandscapeTask(landscapeHost, id))
    }
}
