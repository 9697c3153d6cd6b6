package app.radar

/**
 * A web-map tile: column x, row y (rows grow southward) at a zoom level.
 */
data class TileCoordinate(val x: Int, val y: Int, val zoom: Int)
