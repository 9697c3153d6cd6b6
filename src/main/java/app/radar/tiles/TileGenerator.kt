package app.radar.tiles

import app.radar.TileParams

/**
 * Makes tiles at one zoom out of tiles at another.
 */
interface TileGenerator {
    /** The tile at the given zoom that covers the same place. */
    fun getTileParamsAtZoom(params: TileParams, zoom: Int): TileParams

    /** The target tile cut out of a loaded source tile. */
    fun generateTile(targetParams: TileParams, sourceTile: RadarItemState): RadarItemState?
}
