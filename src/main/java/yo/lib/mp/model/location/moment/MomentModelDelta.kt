package yo.lib.mp.model.location.moment

import yo.lib.mp.model.location.LocationDelta

/**
 * What changed in a moment model since its last apply().
 */
class MomentModelDelta {
    @JvmField
    var all = false
    @JvmField
    var moment = false
    @JvmField
    var weather = false
    @JvmField
    var day = false
    @JvmField
    var astro = false

    /**
     * What changed in the location, when it changed; null otherwise.
     */
    @JvmField
    var location: LocationDelta? = null
}
