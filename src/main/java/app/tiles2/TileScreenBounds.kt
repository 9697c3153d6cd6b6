/*
 * Turns a map tile's x, y and zoom into geographic bounds, projects the north-west and south-east
 * corners to the screen, and shrinks the rectangle by TILE_BUTTON_OFFSET on every side. With an
 * offset of 8, corners (100, 50) and (356, 306) give (108, 58, 348, 298).
 */
package app.tiles2

import geo.GeoPoint
import geo.MapProjection
import android.graphics.RectF
import app.radar.TileCoordinate
import app.tiles.TileFinder
import yo.lib.mp.model.radar.RadarConstants

object TileScreenBounds {

    fun toScreenRect(mapProjection: MapProjection, tileParams: TileCoordinate): RectF {
        val bounds = TileFinder.createTileBounds(tileParams.x, tileParams.y, tileParams.zoom)
        val northWest = mapProjection.toScreenLocation(GeoPoint(bounds.north, bounds.west))
        val southEast = mapProjection.toScreenLocation(GeoPoint(bounds.south, bounds.east))
        val left = northWest.x + RadarConstants.TILE_BUTTON_OFFSET
        val top = northWest.y + RadarConstants.TILE_BUTTON_OFFSET
        val right = southEast.x - RadarConstants.TILE_BUTTON_OFFSET
        val bottom = southEast.y - RadarConstants.TILE_BUTTON_OFFSET
        return RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
    }
}
