package app.radar.tiles

import app.radar.TileParams

/**
 * Told when a tile starts loading and when it is ready (loaded or failed).
 */
interface TileListener {
    fun onTileReady(tile: RadarItemState)

    fun onTileLoading(params: TileParams)
}
