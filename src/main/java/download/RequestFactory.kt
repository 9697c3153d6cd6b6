package download

import api.RadarSource
import app.radar.TileParams
import request.TileRequest

/**
 * Makes the tile downloads for one radar source. Tiles are made translucent here only when the
 * map does not apply the overlay's transparency itself.
 */
class RequestFactory(
    val radarSource: RadarSource,
    private val applyTransparencyToTiles: Boolean
) {
    fun createRequest(params: TileParams): TileRequest {
        return TileRequest(params, radarSource, applyTransparencyToTiles)
    }
}
