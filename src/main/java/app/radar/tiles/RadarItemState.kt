package app.radar.tiles

import app.radar.RadarApi
import app.radar.TileParams
import yo.lib.mp.model.radar.RadarConstants

/**
 * A radar tile with its PNG bytes and load state. A tile built from bytes alone is loaded.
 */
class RadarItemState(
    val params: TileParams,
    var state: TileState,
    val data: ByteArray
) {
    constructor(params: TileParams, data: ByteArray) : this(params, TileState.STATE_LOADED, data)

    /** Clock time when the image arrived, 0 until then. */
    var loadedAt: Long = 0L

    /** Clock time of the last download that touched this tile. */
    var updatedAt: Long = 0L

    val api: RadarApi
        get() = params.source()

    fun isLoaded(): Boolean = state == TileState.STATE_LOADED

    fun isLoading(): Boolean = state == TileState.STATE_LOADING

    fun isError(): Boolean = state == TileState.STATE_ERROR

    override fun toString(): String = "RadarItemState($params, $state, ${data.size} bytes)"

    companion object {
        const val TILE_SIZE = RadarConstants.TILE_SIZE
    }
}
