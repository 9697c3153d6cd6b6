/*
 * Converts between latitude/longitude and Web Mercator tile indices at a zoom level. getTileRange
 * projects a visible region's north-east and south-west corners to tiles. findTileContaining scans
 * that rectangle, rebuilds each tile's geographic bounds via createTileBounds, and tests the point
 * against them. Tile y grows southward, so the north-east tile has the smaller y.
 */
package app.tiles

import app.radar.TileCoordinate
import geo.GeoPoint
import geo.VisibleRegion2
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

object TileFinder {
    @JvmStatic
    fun findTileContaining(geoPoint: GeoPoint, visibleRegion: VisibleRegion2, zoomLevel: Int): TileCoordinate? {
        val range = getTileRange(visibleRegion, zoomLevel)
        val ne = range.northEastTile
        val sw = range.southWestTile

        // Iterate over the range to find the tile containing the point
        for (x in sw.x..ne.x) {
            // Rows run from the north-east tile down to the south-west one. An empty range skips
            // the loop and null is returned.
            for (y in ne.y..sw.y) {
                if (containsPoint(geoPoint, x, y, zoomLevel)) {
                    return TileCoordinate(x, y, zoomLevel)
                }
            }
        }

        return null
    }

    /**
     * Converts latitude/longitude to tile coordinates at a given zoom level.
     */
    private fun latLngToTile(lat: Double, lng: Double, zoom: Int): TileCoordinate {
        // There are 2^zoom tiles per axis. At zoom 2, longitude 0 gives 0.5*4 = 2; latitude 0
        // gives ln(0+1) = 0, so y = (1-0)/2*4 = 2.
        val tiles = 1 shl zoom
        val x = floor((lng + 180.0) / 360.0 * tiles).toInt()
        val y = floor((1.0 - ln(tan(Math.toRadians(lat)) + 1.0 / cos(Math.toRadians(lat))) / PI) / 2.0 * tiles).toInt()

        // Longitude 180 yields x = tiles, and latitudes beyond the projection limit overflow;
        // clamping keeps both inside 0..tiles-1.
        return TileCoordinate(
            x.coerceIn(0, tiles - 1),
            y.coerceIn(0, tiles - 1),
            zoom
        )
    }

    @JvmStatic
    fun getTileRange(mapRegion: VisibleRegion2, zoom: Int): TileRange {
        val visibleRegion = mapRegion
        val ne = visibleRegion.northEast
        val sw = visibleRegion.southWest

        val topRightTile = latLngToTile(ne.latitude, ne.longitude, zoom)
        val bottomLeftTile = latLngToTile(sw.latitude, sw.longitude, zoom)
        return TileRange(topRightTile, bottomLeftTile)
    }

    class TileBounds {
        var north: Double = 0.0
        var south: Double = 0.0
        var east: Double = 0.0
        var west: Double = 0.0
    }

    /**
     * Checks if a point is contained within a specific tile bounds.
     */
    private fun containsPoint(point: GeoPoint, x: Int, y: Int, zoom: Int): Boolean {
        val bounds = createTileBounds(x, y, zoom)
        // Edge handling is whatever VisibleRegion2.contains does.
        return VisibleRegion2(
            GeoPoint(bounds.south, bounds.west),
            GeoPoint(bounds.north, bounds.east)
        ).contains(point)
    }

    @JvmStatic
    fun truncate(f: Float): Int {
        return f.toInt()
    }

    /**
     * Creates the geographic bounds represented by a specific map tile at a given zoom level.
     */
    @JvmStatic
    fun createTileBounds(x: Int, y: Int, zoom: Int): TileBounds {
        val bounds = TileBounds()

        // North uses row y and south uses row y+1, because rows increase southward.
        bounds.north = tileYToLatitude(y, zoom)
        bounds.south = tileYToLatitude(y + 1, zoom)
        bounds.west = tileXToLongitude(x, zoom)
        bounds.east = tileXToLongitude(x + 1, zoom)

        return bounds
    }

    /**
     * Converts tile Y coordinate to latitude.
     */
    private fun tileYToLatitude(y: Int, zoom: Int): Double {
        // Inverts the projection: at zoom 1, y = 1 gives n = 0, which is latitude 0.
        val n = PI - 2.0 * PI * y / 2.0.pow(zoom.toDouble())
        return Math.toDegrees(atan(sinh(n)))
    }

    /**
     * Converts tile X coordinate to longitude.
     */
    private fun tileXToLongitude(x: Int, zoom: Int): Double {
        // At zoom 1, x = 1 gives 0.5*360-180 = 0.
        return x / 2.0.pow(zoom.toDouble()) * 360.0 - 180.0
    }
}
