package geo

/**
 * A latitude/longitude box given by its south-west and north-east corners.
 */
class VisibleRegion2(val southWest: GeoPoint, val northEast: GeoPoint) {

    /**
     * True when the point lies inside the box, edges included. A box whose west edge is east of
     * its east edge crosses the 180th meridian.
     */
    fun contains(point: GeoPoint): Boolean {
        if (point.latitude < southWest.latitude || point.latitude > northEast.latitude) {
            return false
        }
        val west = southWest.longitude
        val east = northEast.longitude
        return if (west <= east) {
            point.longitude in west..east
        } else {
            point.longitude >= west || point.longitude <= east
        }
    }

    override fun toString(): String {
        return "VisibleRegion2(sw=$southWest, ne=$northEast)"
    }
}
