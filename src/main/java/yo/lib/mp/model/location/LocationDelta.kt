package yo.lib.mp.model.location

/**
 * What changed in a [Location] since its last apply().
 */
class LocationDelta {
    @JvmField
    var all = false

    /**
     * Another location was selected.
     */
    @JvmField
    var switched = false

    /**
     * The place that "#home" stands for changed.
     */
    @JvmField
    var home = false

    /**
     * The location info changed (landscape, providers, server data).
     */
    @JvmField
    var info = false

    @JvmField
    var weather = false

    @JvmField
    var light = false
}
