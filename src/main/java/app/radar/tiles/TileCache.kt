package app.radar.tiles

import app.radar.TileParams

/**
 * Keeps radar tiles by their params.
 */
interface TileCache {
    operator fun get(params: TileParams): RadarItemState?

    fun put(state: RadarItemState)

    fun remove(params: TileParams)
}
