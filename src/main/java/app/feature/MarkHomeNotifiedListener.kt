/*
 * Passes the location manager's fixed home id to LocationLandscapeUtil.markAllLandscapesNotified
 * on each event, ignoring the event value.
 */
package app.feature

import rs.lib.mp.event.EventListener
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.location.LocationManager

class MarkHomeNotifiedListener(private val locationManager: LocationManager) : EventListener<Any?> {
    override fun onEvent(event: Any?) {
        LocationLandscapeUtil.markAllLandscapesNotified(locationManager.fixedHomeId)
    }
}
