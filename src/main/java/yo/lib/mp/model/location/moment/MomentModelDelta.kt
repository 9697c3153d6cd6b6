package yo.lib.mp.model.location.moment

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
}
