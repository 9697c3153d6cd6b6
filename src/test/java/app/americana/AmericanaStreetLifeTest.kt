package app.americana

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.Frames
import testutil.assertDroveTheirLanesWay
import testutil.openAmericanaStreetLife
import testutil.withQuietStreets
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.car.FordCrown
import yo.lib.gl.town.car.Mustang
import yo.lib.gl.town.car.SchoolBus

@RunWith(RobolectricTestRunner::class)
class AmericanaStreetLifeTest {
    @Test
    fun theAmericanTownsOwnCarsDriveAlongTheirLanesAndStopAtTheDoorsOfTheirRow() {
        withQuietStreets {
            val (streetLife, context) = openAmericanaStreetLife()
            context.setPlay(true)
            // The street life fills its two car streets with the hour's cars; the town's own kinds are
            // sent out too: a Ford Crown, a Mustang and a school bus.
            val lanes = streetLife.carStreetIndices.flatMap { (streetLife.roads[it] as CarStreet).lanes.toList() }
            // A car stops at doors of the row in front of its street: the near row's on the near car
            // street, the church's and the town hall's on the far one.
            val nearStops = checkNotNull((streetLife.streets[0] as CarStreet).lanes[0].pois)
            val farStops = checkNotNull((streetLife.streets[3] as CarStreet).lanes[0].pois)
            assertTrue(streetLife.getLocation("shop") in nearStops && streetLife.getLocation("cafe") in nearStops)
            assertTrue(streetLife.getLocation("church") in farStops && streetLife.getLocation("church") !in nearStops)
            val cars = checkNotNull(streetLife.carsController)
            for (car in listOf(FordCrown(streetLife), Mustang(streetLife), SchoolBus(streetLife))) {
                car.randomise()
                cars.spawn(false, car)
            }
            val first = streetLife.container.children.filterIsInstance<Car>()
            assertTrue(first.any { it is FordCrown } && first.any { it is Mustang } && first.any { it is SchoolBus })
            assertTrue(first.all { it.lane in lanes && it in it.lane!!.street.actors })
            val startX = first.associateWith { it.screenX }

            // Five seconds on, each car still in town has driven in its lane's direction.
            val frames = Frames(context.renderer.ticker)
            repeat(100) { frames.next() }
            assertDroveTheirLanesWay(first, startX)
        }
    }
}
