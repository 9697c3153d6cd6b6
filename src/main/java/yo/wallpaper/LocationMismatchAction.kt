/*
 * Copies the event's moment into the wallpaper's moment model and reapplies it, then switches the
 * controller to the event's location unless that location is already shown.
 */
package yo.wallpaper

import app.host.startup.LocationEvent
import util.Check

class LocationMismatchAction(private val controller: WallpaperController, private val locationEvent: LocationEvent) : () -> Unit {
    override fun invoke() {
        val momentModel = controller.engine.glModel.momentModel
        momentModel.moment.copyFrom(locationEvent.moment)
        momentModel.invalidateAll()
        momentModel.apply()
        val location = controller.engine.glModel.location
        // The current location counts as a match if either its id or its resolved id equals the
        // event's id.
        val isEqual = Check.equal(location.id, locationEvent.locationId) || Check.equal(location.resolvedId, locationEvent.locationId)
        if (!isEqual) {
            controller.locationTask?.cancel()
            controller.setLocationId(locationEvent.locationId)
            controller.selectLocation(locationEvent.locationId, false)
        }
    }
}
