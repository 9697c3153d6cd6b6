package app.americana

import app.scene.registry.AmericanaFactory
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
class AmericanaLandscapeTest {
    @Test
    fun theAmericanTownOpensWithBothRowsAndTheirDoors() {
        // The season art is asked of the landscape server, which has none to give.
        val server = startLandscapeServer()
        val (task, host) = openLandscape(NativeLandscapeIds.AMERICANA, AmericanaFactory)

        assertTrue(task.isSuccess)
        val landscape = host.landscape as AmericanaLandscape
        assertTrue(landscape.isAttached())
        val book = landscape.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook
        val parts = book.children
        // The far row (church, town hall) and the near row's houses stand in the book.
        val back = landscape.getBackRow()
        assertTrue(back.church in parts && back.townHall in parts)
        val front = landscape.getFrontRow()
        assertTrue(front.house2 in parts && front.house3 in parts)
        assertTrue(front.shop.parent != null && front.cafe.parent != null)
        // The street life loads the actors' placeholder art of the assets; the doors it uses stand.
        // The doors the street life uses: one per near house, shop and cafe, two at the town hall.
        val doors = listOf(front.house1.door, front.house2.door, front.shop.door, front.cafe.door, front.house3.door, front.house4.door, back.townHall.door1, back.townHall.door2)
        assertTrue(doors.all { it.enterScreenPoint.y > 0 })
        stopLandscapeServer(server)
    }
}
