package geo

/**
 * A point on the globe in degrees, as the map layer and the radar's tile math exchange it.
 */
data class GeoPoint(val latitude: Double, val longitude: Double)
