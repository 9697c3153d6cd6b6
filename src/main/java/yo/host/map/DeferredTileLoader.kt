/*
 * Fetches one map tile's bytes by running the overlay provider's getTile for the stored x, y and z
 * on the map's main-thread scope, suspending the caller until that result, possibly null, comes
 * back.
 */
package yo.host.map

import app.tileoverlay.YoTileOverlayOptions

import kotlinx.coroutines.async

internal class DeferredTileLoader(
    private val yoGoogleMap: YoGoogleMap,
    private val tileOverlayOptions: YoTileOverlayOptions,
    private val x: Int,
    private val y: Int,
    private val z: Int
) {
    suspend fun load(): ByteArray? {
        return yoGoogleMap.mainThreadScope.async {
            tileOverlayOptions.provider.getTile(
                x,
                y,
                z
            )
        }.await()
    }
}
