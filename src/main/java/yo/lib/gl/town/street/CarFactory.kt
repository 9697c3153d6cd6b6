/*
 * Base car factory that keeps a reference to the street and offers helpers for building specific
 * cars and checking the weather. Subclasses must override randomise(), which otherwise throws.
 */
package yo.lib.gl.town.street

import rand.Random2
import yo.lib.gl.town.car.Ambulance
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.Rover
import yo.lib.mp.model.weather.MomentWeather

open class CarFactory(streetLife: StreetLife) {
    protected var streetLife: StreetLife

    init {
        this.streetLife = streetLife
    }

    protected fun createAmbulance(): Ambulance {
        val result = Ambulance(streetLife)
        result.speedRange.setRange(0.15f, 0.2f)
        result.setBeaconOn(true)
        return result
    }

    protected fun createRover(): Car {
        val result = Rover(streetLife)
        // One rover in five gets a fixed speed of 0.3.
        if (Random2.nextDouble() < 0.2) {
            result.speedRange.setRange(0.3f, 0.3f)
        }
        return result
    }

    protected fun isConvertableWeather(): Boolean {
        val weather: MomentWeather = streetLife.context.getWeather()
        val t = weather.feelsLikeTemperature.value
        // A feels-like temperature that is NaN or below 20 rules it out; at 25 it passes only if
        // there is no precipitation.
        if (t.isNaN() || t < 20) {
            return false
        }
        return !weather.sky.precipitation.have()
    }

    open fun randomise(): Car = throw IllegalStateException("CarFactory.randomise() not overridden")

}
