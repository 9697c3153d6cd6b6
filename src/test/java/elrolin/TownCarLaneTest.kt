package elrolin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.openTownStreetLife
import testutil.withQuietStreets
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.car.WvBug
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation

@RunWith(RobolectricTestRunner::class)
class TownCarLaneTest {
    @Test
    fun aCarTakesItsLanesDepthAndDirectionAndQueuesBehindTheCarAhead() {
        // No car of the street life's own: only the ones placed here.
        withQuietStreets {
            StreetLife.spawnCars = false
            val (streetLife, _) = openTownStreetLife()
            val street = streetLife.roads[streetLife.carStreetIndices[0]] as CarStreet
            fun place(lane: StreetLane, x: Float) = WvBug(streetLife).also { car ->
                car.setStreetLocation(StreetLocation().also { it.lane = lane; it.x = x })
            }

            // The near lane of the main street drives left, at the lane's depth.
            val lane = street.lanes[0]
            val ahead = place(lane, 600f)
            assertEquals(lane.z1, ahead.worldZ, 0f)
            assertEquals(1, ahead.direction)
            assertTrue(ahead in street.actors)
            // A second car put on the same spot goes behind the first (to its right), clear of it.
            val behind = place(lane, 600f)
            assertTrue(behind.screenX - ahead.screenX >= (ahead.boundsWidth + behind.boundsWidth) / 2)

            // Where traffic keeps left, a car drives against its lane's own direction.
            streetLife.countryTrafficSide = 1
            assertEquals(1, place(street.lanes[1], 300f).direction)
            StreetLife.spawnCars = true
        }
    }
}
