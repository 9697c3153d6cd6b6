package yo.lib.mp.model.location

/**
 * What changed in the location manager since its last apply().
 */
class LocationManagerDelta {
    @JvmField
    var all = false
    @JvmField
    var home = false
    @JvmField
    var recents = false
    @JvmField
    var selection = false
    @JvmField
    var lastGeoLocation = false
}
