package geo

import geomap.ScreenPoint

/**
 * Converts between globe points and screen pixels of the map as it is currently shown.
 */
interface MapProjection {
    fun toScreenLocation(latLng: GeoPoint): ScreenPoint

    fun fromScreenLocation(point: ScreenPoint): GeoPoint
}
