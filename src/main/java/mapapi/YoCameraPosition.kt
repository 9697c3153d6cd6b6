package mapapi

import geo.GeoPoint

/**
 * Where the map camera looks and at which zoom.
 */
data class YoCameraPosition(val target: GeoPoint, val zoom: Float)
