package overlay

import app.radar.TileCoordinate
import app.radar.TileParams
import app.radar.tiles.TileState

/**
 * A radar tile as the radar view hit-tests it: where it stands and whether it loaded.
 */
class RadarTile(private val params: TileParams, private val state: TileState) {
    fun params(): TileParams = params

    fun state(): TileState = state

    /** The tile's place on the web map. */
    fun bounds(): TileCoordinate = params.coordinate()

    override fun toString(): String = "RadarTile($params, $state)"
}
