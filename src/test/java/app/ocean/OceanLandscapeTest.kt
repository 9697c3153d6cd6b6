/*
 * Opens the ocean landscape from a local landscape server that serves no season art. It checks
 * that the landscape attaches, and that its only display child is a season book filled by a stub.
 */
package app.ocean

import app.scene.registry.OceanLandscapeFactory
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import testutil.openLandscape
import yo.lib.mp.gl.landscape.parts.LandscapeStub
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer

@RunWith(RobolectricTestRunner::class)
class OceanLandscapeTest {
    @Test
    fun theOceanOpensWithItsShore() {
        // With seasons = false there is no season art to load, which is why the stub is expected
        // below.
        val server = startLandscapeServer(seasons = false)
        val (task, host) = openLandscape("com.yowindow.ocean", OceanLandscapeFactory)

        assertTrue(task.isSuccess)
        val landscape = host.landscape as OceanLandscape
        assertTrue(landscape.isAttached())
        // The shore is the season book; with no season art on the server the stub covers it.
        val book = landscape.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook
        assertTrue((book.dob as DisplayObjectContainer).children.any { it is LandscapeStub })
        stopLandscapeServer(server)
    }
}
