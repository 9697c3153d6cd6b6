package request

import api.RadarSource
import app.radar.TileParams
import app.tiles.TileMerger
import log.Log2

/**
 * The download of one radar tile. [run] does it on the calling thread; afterwards [isSuccess]
 * and [data] give the result. With [translucent] the image's alpha is halved, for maps that
 * cannot make a tile overlay transparent themselves.
 */
class TileRequest(
    private val params: TileParams,
    private val source: RadarSource,
    private val translucent: Boolean
) {
    @Volatile
    private var data: ByteArray? = null
    @Volatile
    private var success = false
    @Volatile
    var isCancelled = false

    fun params(): TileParams = params

    fun isSuccess(): Boolean = success

    fun data(): ByteArray? = data

    fun run() {
        try {
            var bytes = source.loadTile(params)
            if (bytes != null && bytes.isNotEmpty() && translucent) {
                bytes = TileMerger.makeTranslucent(bytes)
            }
            data = bytes
            success = bytes != null && bytes.isNotEmpty()
        } catch (e: Exception) {
            Log2.debug("YoRadar::TileRequest", "run: %s failed: %s", params, e.toString())
            data = null
            success = false
        }
    }

    override fun toString(): String = "TileRequest($params, success=$success)"
}
