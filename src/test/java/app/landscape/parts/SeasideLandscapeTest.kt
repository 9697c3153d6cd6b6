/*
 * Opens the seaside landscape through a SeasonLandscape factory against a landscape server with no
 * season art. It checks that the season book holds the named parts, all preloaded, and that
 * seasonBook is a Sea with waves and a beacon light. The server is stopped at the end.
 */
package app.landscape.parts

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.openLandscape
import seaside.Sea
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer

@RunWith(RobolectricTestRunner::class)
class SeasideLandscapeTest {
    @Test
    fun theSeasideOpensWithItsSeaAndShore() {
        val server = startLandscapeServer(seasons = false)
        val (task, host) = openLandscape("com.yowindow.seaside") { SeasonLandscape() }

        assertTrue(task.isSuccess)
        val landscape = host.landscape as SeasonLandscape
        assertTrue(landscape.isAttached())
        // The season book holds the shore, the village and the sea with its waves, boats and beacon.
        val book = landscape.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook
        // Parts are compared by simple class name with containsAll, so extra parts or a different
        // order still pass.
        val parts = book.children.map { it::class.simpleName }
        assertTrue(parts.containsAll(listOf("MountainsLand", "FrontLand", "BackLand", "Village", "Sea", "Gull")))
        assertTrue(book.children.all { it.isPreloaded })
        // seasonBook is checked apart from the display book's children.
        val sea = landscape.seasonBook
        assertTrue(sea is Sea && sea.children.map { it::class.simpleName }.containsAll(listOf("WavesPart", "BeaconLightPart")))
        stopLandscapeServer(server)
    }
}
