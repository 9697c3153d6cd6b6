/*
 * Rewrites the landscape IDs stored on saved locations and on the geolocation entry. Each non-null
 * ID that passes condition is replaced by the result of replace, logged and applied on its own
 * item. The collection and the location manager are then applied.
 */
package app.landscape

import setup.Initializer
import log.Log2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

class LandscapeIdReplacer {
    fun replaceLandscapeIds(condition: (String) -> Boolean, replace: (String) -> String) {
        Initializer.ensureInitialized()
        val locationInfoMap = LocationInfoCollection.getMap()
        for ((_, value) in locationInfoMap) {
            val landscapeId = value.getLandscapeId()
            // Null IDs never reach condition, and replace runs only for IDs that condition
            // accepts.
            if (landscapeId == null || !condition(landscapeId)) {
                continue
            }
            val moved = replace(landscapeId)
            Log2.log("LandscapeIdReplacer", "replace: location landscapeId ${landscapeId} with ${moved}")
            value.setLandscapeId(moved)
            value.apply()
        }

        // Geolocation landscape
        val locationManager = YoModel.locationManager
        val info = locationManager.geoLocationInfo
        val geoLandscapeId = info.getLandscape()
        if (geoLandscapeId != null && condition(geoLandscapeId)) {
            val moved = replace(geoLandscapeId)
            Log2.log("LandscapeIdReplacer", "replace: geolocation landscapeId ${geoLandscapeId} with ${moved}")
            info.setLandscape(moved)
            info.apply()
        }

        // save changes
        LocationInfoCollection.apply()
        locationManager.apply()
    }
}
