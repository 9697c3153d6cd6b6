/*
 * Supplies random cars for a street. Each entry pairs a spawn weight with a builder, and some
 * builders set flags such as taxi, double-decker, hippie or police. On each randomise call the
 * entries go to MathUtil.weightedChoice, and the chosen car is randomised before it is returned.
 */
package app.town.street

import random.MathUtil
import random.WeightedSpawn
import yo.lib.gl.town.car.Bus
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.Fiat500
import yo.lib.gl.town.car.Hippobus
import yo.lib.gl.town.car.Kopeika
import yo.lib.gl.town.car.Lorry
import yo.lib.gl.town.car.Taxi
import yo.lib.gl.town.car.WvBug
import yo.lib.gl.town.street.CarFactory
import yo.lib.gl.town.street.StreetLife

class StreetCarFactory(streetLife: StreetLife) : CarFactory(streetLife) {

    // Car kinds with their spawn weights
    private val factories = listOf(
        WeightedSpawn(0.2f) { WvBug(streetLife) },
        WeightedSpawn(0.2f) { Fiat500(streetLife) },
        WeightedSpawn(0.1f) { Kopeika(streetLife) },
        WeightedSpawn(0.1f) {
            Taxi(streetLife).apply { taxi = true }
        },
        WeightedSpawn(0.2f) { Lorry(streetLife) },
        WeightedSpawn(0.05f) { Bus(streetLife).apply { if (Math.random() < 0.5) doubleDecker = true } },
        WeightedSpawn(0.01f) { Hippobus(streetLife).apply { if (Math.random() < 0.5) hippie = true } },
        WeightedSpawn(0.01f) { Fiat500(streetLife).apply { police = true; setBeaconOn(true); speedRange.setRange(0.15f, 0.2f) } },
        WeightedSpawn(0.01f) { createAmbulance() },
        WeightedSpawn(0.02f) { createRover() },
    )

    override fun randomise(): Car {
        // The weights add up to 0.9. Fiat500 comes from two entries: the plain one at 0.2 and the
        // police one at 0.01. A result that is not a Car makes this cast throw.
        val car = MathUtil.weightedChoice(factories) as Car
        car.randomise()
        return car
    }

}
