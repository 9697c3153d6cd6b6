package americana

import random.MathUtil
import random.WeightedSpawn
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.FordBunny
import yo.lib.gl.town.car.FordCrown
import yo.lib.gl.town.car.Lorry
import yo.lib.gl.town.car.Mustang
import yo.lib.gl.town.car.SchoolBus
import yo.lib.gl.town.car.Taxi
import yo.lib.gl.town.street.CarFactory
import yo.lib.gl.town.street.StreetLife

/**
 * The cars of the american town with their spawn weights: Fords, Mustangs (the sport body in
 * convertible weather), taxis, lorries, the school bus, now and then an ambulance or a Rover.
 */
class CarsControllerFactory(streetLife: StreetLife) : CarFactory(streetLife) {
    private val factories = listOf(
        WeightedSpawn(0.25f) { FordCrown(streetLife) },
        WeightedSpawn(0.15f) { FordBunny(streetLife) },
        WeightedSpawn(0.2f) {
            Mustang(streetLife).apply { style = if (isConvertableWeather()) Mustang.SPORT else Mustang.COUPE }
        },
        WeightedSpawn(0.15f) { Taxi(streetLife) },
        WeightedSpawn(0.15f) { Lorry(streetLife) },
        WeightedSpawn(0.05f) { SchoolBus(streetLife) },
        WeightedSpawn(0.01f) { createAmbulance() },
        WeightedSpawn(0.02f) { createRover() },
    )

    override fun randomise(): Car {
        val car = MathUtil.weightedChoice(factories) as Car
        car.randomise()
        return car
    }
}
