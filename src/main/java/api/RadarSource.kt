package api

import app.radar.TileParams
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import yo.lib.mp.model.radar.CapabilitiesData

/**
 * Radar tiles and frame times from a [RadarServer]: turns a tile's params into the server's tile
 * request (the data set's id from the capabilities, the frame time as UTC ISO text).
 */
class RadarSource(val server: RadarServer) {
    @Volatile
    var capabilities: CapabilitiesData? = null

    fun loadCapabilities(): CapabilitiesData? {
        val data = server.loadCapabilities()
        if (data != null) {
            capabilities = data
        }
        return data
    }

    /** The server's id of the tile's data set, null while it is not known. */
    fun imageId(params: TileParams): Int? {
        val caps = capabilities ?: loadCapabilities() ?: return null
        return caps.getImageData(params.source().id())?.id
    }

    fun tileUrl(params: TileParams): String? {
        val id = imageId(params) ?: return null
        return server.tileUrl(params.zoom(), params.x(), params.y(), formatTime(params.layer()), id)
    }

    fun loadTile(params: TileParams): ByteArray? {
        val id = imageId(params) ?: return null
        return server.loadTile(params.zoom(), params.x(), params.y(), formatTime(params.layer()), id)
    }

    companion object {
        private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)

        fun formatTime(time: Long): String = timeFormat.format(Instant.ofEpochMilli(time))
    }
}
