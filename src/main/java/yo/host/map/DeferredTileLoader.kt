package yo.host.map

import app.tileoverlay.TileOverlayOptions

import kotlinx.coroutines.async

internal class DeferredTileLoader(
    private val yoGoogleMap: YoGoogleMap,
    private val tileOverlayOptions: TileOverlayOptions,
    private val x: Int,
    private val y: Int,
    private val z: Int
) {
    suspend fun load(): ByteArray? {
        // The tile loads on the map's main-thread scope, and the caller suspends until the bytes
        // or null arrive.
        return yoGoogleMap.mainThreadScope.async {
            tileOverlayOptions.loadTile(
                x,
                y,
                z
            )
        }.await()
    }
}
