package app.landscape.hills

import app.landscape.city.CityLandscape
import app.landscape.pine.PineLandscape
import app.scene.registry.VillageLandscapeFactory
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import rs.lib.mp.pixi.DisplayObjectContainer
import org.robolectric.RobolectricTestRunner
import testutil.openLandscape
import yo.lib.mp.gl.landscape.parts.LandscapeStub
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer

@RunWith(RobolectricTestRunner::class)
class VillageLandscapeTest {
    @Test
    fun theVillageOpensWithItsSeasonBookAndParts() {
        // The season art is asked of the landscape server, which has none to give.
        val server = startLandscapeServer(seasons = false)
        val (task, host) = openLandscape("com.yowindow.village", VillageLandscapeFactory)

        assertTrue(task.isSuccess)
        val landscape = host.landscape as VillageLandscape
        assertTrue(landscape.isAttached())
        // The server has no season art: the book stays, with hills, city and pines built and
        // preloaded in it, and the landscape stub covers the land until a season tree arrives.
        val book = landscape.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook
        val parts = book.children.map { it::class }
        assertTrue(parts == listOf(HillsLandscape::class, CityLandscape::class, PineLandscape::class))
        assertTrue(book.children.all { it.isPreloaded })
        assertTrue((book.dob as DisplayObjectContainer).children.any { it is LandscapeStub })
        stopLandscapeServer(server)
    }
}
