package elrolin

import app.scene.registry.TownLandscapeFactory
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.openLandscape
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer

@RunWith(RobolectricTestRunner::class)
class TownLandscapeTest {
    @Test
    fun theTownOpensWithItsHousesDoorsAndDecorations() {
        // The season art is asked of the landscape server, which has none to give.
        val server = startLandscapeServer()
        val (task, host) = openLandscape(NativeLandscapeIds.TOWN, TownLandscapeFactory)

        assertTrue(task.isSuccess)
        val landscape = host.landscape as TownLandscape
        assertTrue(landscape.isAttached())
        val book = landscape.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook
        val parts = book.children
        // The six houses of the main street are built in the book with the trees and decorations.
        val houses = landscape.parts()
        assertTrue(listOf(houses.pizza, houses.house2, houses.cafe1, houses.cafe2, houses.fineFoods, houses.shoes).all { it in parts })
        assertTrue(parts.any { it is TreeLandscape } && parts.any { it is GarlandGroup } && parts.any { it is SweeperItem })
        // The street life loads the actors' placeholder art of the assets; the doors it uses stand.
        // Each house has its street door, where the street life's men go in and out.
        assertTrue(houses.cafe1.door.enterScreenPoint.y > 0 && houses.shoes.door.enterScreenPoint.y > 0)
        stopLandscapeServer(server)
    }
}
