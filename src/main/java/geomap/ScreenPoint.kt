package geomap

/**
 * A pixel position on the map view.
 */
data class ScreenPoint(val x: Int, val y: Int)
