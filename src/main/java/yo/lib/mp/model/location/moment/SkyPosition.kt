package yo.lib.mp.model.location.moment

/**
 * Where a body stands in the sky of a place: degrees above the horizon and from north, clockwise.
 */
class SkyPosition {
    @JvmField
    var elevation = 0.0
    @JvmField
    var azimuth = 0.0
}
