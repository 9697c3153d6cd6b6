package app.location.properties

/** What a location screen hands back: the location and whether it was changed or renamed. */
class LocationResult {
    var locationId: String? = null
    var isLocationChanged = false
    var isLocationRenamed = false
}
