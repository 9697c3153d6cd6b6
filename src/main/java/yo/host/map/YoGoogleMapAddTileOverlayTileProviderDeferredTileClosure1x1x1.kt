/*
 * Suspend closure run through runBlocking that builds one 256×256 Tile for a fixed x, y and zoom
 * from the overlay provider, ignoring its scope argument.
 */
package yo.host.map

import app.tileoverlay.YoTileOverlayOptions
import com.google.android.gms.maps.model.Tile
import kotlinx.coroutines.CoroutineScope

internal class YoGoogleMapAddTileOverlayTileProviderDeferredTileClosure1x1x1(
    private val tileOverlayOptions: YoTileOverlayOptions,
    private val x: Int,
    private val y: Int,
    private val z: Int
) : suspend (CoroutineScope) -> Tile {

    override suspend fun invoke(scope: CoroutineScope): Tile {
        return Tile(256, 256, tileOverlayOptions.provider.getTile(x, y, z))
    }
}
