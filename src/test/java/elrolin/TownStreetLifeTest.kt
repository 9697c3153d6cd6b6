package elrolin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Frames
import testutil.assertDroveTheirLanesWay
import testutil.openTownStreetLife
import testutil.withQuietStreets
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.CarStreet

@RunWith(RobolectricTestRunner::class)
class TownStreetLifeTest {
    @Test
    fun carsComeOutAndDriveAlongTheirLanesAsTheTickerRuns() {
        // Men, cats and dogs are built of skeletons; the cars only need the actors' atlas.
        withQuietStreets {
            val (streetLife, context) = openTownStreetLife()
            assertTrue(streetLife.isAttached)
            context.setPlay(true)

            // The street life fills the town with the hour's cars at once, each on a lane of a car street.
            val lanes = streetLife.carStreetIndices.flatMap { (streetLife.roads[it] as CarStreet).lanes.toList() }
            val first = streetLife.container.children.filterIsInstance<Car>()
            assertTrue(first.isNotEmpty())
            for (car in first) {
                val lane = car.lane!!
                assertTrue(lane in lanes)
                assertTrue(car in lane.street.actors)
                assertTrue(car.worldZ >= minOf(lane.z1, lane.z2) && car.worldZ <= maxOf(lane.z1, lane.z2))
            }
            val startX = first.associateWith { it.screenX }

            val frames = Frames(context.renderer.ticker)
            repeat(100) { frames.next() }
            // Five seconds on, each car still in town has driven in its lane's direction.
            assertDroveTheirLanesWay(first, startX)
            // New cars keep coming from the town's ends as the old ones leave (a car that stops at a
            // place on its way holds the cars behind it a while).
            var n = 0
            while (n++ < 6000 && streetLife.container.children.none { it is Car && it !in first }) { frames.next() }
            val later = streetLife.container.children.filterIsInstance<Car>()
            assertTrue("ticks $n", later.any { it !in first })
            assertEquals(later.size, streetLife.carStreetIndices.sumOf { streetLife.roads[it].actors.count { a -> a is Car } })
        }
    }
}
