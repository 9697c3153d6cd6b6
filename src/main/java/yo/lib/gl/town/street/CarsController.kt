/*
 * Keeps the street's car population in line with an hourly density curve. start() fills the street
 * at once through populate(), then scheduleSpawn() hands the expected count and average car life
 * to a UnitSpawnController, whose spawn events add one hidden car and schedule again. The cars
 * list is kept by afterAdded and afterRemoved, and its size is fed back to the spawn controller. A
 * moment change in the landscape context reschedules, so the target follows the local hour.
 */
package yo.lib.gl.town.street

import java.util.ArrayList

import rand.Random2

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.interpolator.IntInterpolator
import rs.lib.mp.interpolator.InterpolationPoint

import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.car.ClassicCarStreetRideScript
import yo.lib.gl.town.car.FordBunny
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent
import landscape2.ChangeFlags as LandscapeContextDelta
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.landscape.NativeLandscapeIds

class CarsController(private val host: StreetLife) {
    private val cars = ArrayList<Car?>()
    /**
     * Must be assigned before start(), since createRandomCar reads it.
     */
    lateinit var factory: CarFactory
    private val spawnController = UnitSpawnController(host.context.renderer.ticker)
    private val onSpawn = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            // Each spawn is followed by a new schedule, so spawning continues as a chain until
            // dispose() removes this listener.
            spawn(true)
            scheduleSpawn()
        }

    }

    private val onBunnyCarStateChange = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val vscEvent = event as VehicleStateChangeEvent
            // State 2 of a bunny car spawns a replacement bunny car, hidden.
            if (vscEvent.state == 2) {
                spawnEasterBunnyCar(true)
            }
        }

    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val delta = event.value as LandscapeContextDelta
            val deltaMoment: MomentModelDelta? = delta.delta
            if (deltaMoment != null && deltaMoment.moment) {
                scheduleSpawn()
            }
        }
    }

    init {
        spawnController.onSpawn.add(onSpawn)
    }

    private fun createRandomCar(): Car {
        return factory.randomise()
    }

    /**
     * returns expected car count for the current time
     */
    private fun findExpectedCount(): Int {
        // Returns 0 while spawning is switched off globally; otherwise the count comes from the
        // hourly curve, e.g. hour 19.0 gives 5.
        if (!StreetLife.spawnCars) {
            return 0;
        };
        val t = host.context.moment.localRealHour
        return ourDensityInterpolator.get(t) as Int;
    }

    private fun onCountChange() {
        spawnController.setUnitCount(cars.size)
    }

    private fun populate() {
        val periodMs = spawnController.fixedDelay
        // The initial population runs only while the spawn controller has no fixed delay, marked
        // by -1.
        if (periodMs != -1L) {
            return
        }
        // Example: an expected count of 4 with 1 car present gives 3 new cars; a zero or negative
        // difference leaves the loop empty.
        val count = this.findExpectedCount() - cars.size
        val cars = ArrayList<Car?>()
        for (i in 0..count - 1) {
            val car = createRandomCar()
            car.randomiseLocation(false)
            cars.add(car)
        }
        val length = cars.size
        // All new cars are placed first and only then started.
        for (i in 0..length - 1) {
            cars[i]!!.start()
        }
        val context = host.context
        if (context.getDay().isNotableDate(4) && host.landscape.getLandscapeInfo()?.id == NativeLandscapeIds.TOWN) {
            spawnEasterBunnyCar(false)
        }
    }

    private fun scheduleSpawn() {
        if (!StreetLife.spawnCars) {
            return;
        };
        val targetCount = findExpectedCount()
        spawnController.setAverageUnitLife((AVERAGE_CAR_LIFE).toFloat())
        spawnController.setExpectedUnitCount(targetCount)
        spawnController.schedule()
    }

    private fun spawnEasterBunnyCar(hidden: Boolean) {
        val car = FordBunny(host)
        car.randomise()
        var lane = car.randomiseLane()
        // With a 25% chance the lane is replaced by one on the first car street, picked 50/50 when
        // that street has exactly two lanes, and lane 0 otherwise.
        if (Random2.nextFloat() < 0.25) {
            val streetIndex = host.carStreetIndices[0]
            val street = host.streets[streetIndex] as CarStreet
            val i = if (street.lanes.size == 2 && Random2.nextFloat() >= 0.5) 1 else 0
            lane = street.lanes[i]
        }
        car.randomiseLocation(hidden, lane)
        car.onStateChange.add(onBunnyCarStateChange)
        car.runScript(ClassicCarStreetRideScript(car))
    }

    fun spawn(hidden: Boolean) {
        this.spawn(hidden, this.createRandomCar())
    }

    fun spawn(hidden: Boolean, car: Car) {
        car.randomiseLocation(hidden)
        car.runScript(ClassicCarStreetRideScript(car))
    }

    fun afterAdded(car: Car) {
        cars.add(car)
        this.onCountChange()
    }

    fun afterRemoved(car: Car) {
        val i = cars.indexOf(car)
        // The car must have been registered through afterAdded; otherwise indexOf returns -1 and
        // removeAt throws.
        cars.removeAt(i)
        this.onCountChange()
    }

    fun dispose() {
        host.context.changeEvent.remove(onLandscapeContextChange)
        spawnController.onSpawn.remove(onSpawn)
        spawnController.dispose()
    }

    fun start() {
        populate()
        scheduleSpawn()
        // The context listener is added last, after the first population and schedule.
        host.context.changeEvent.add(onLandscapeContextChange)
    }

    companion object {
        /**
         * The average unit life given to the spawn controller on every schedule.
         */
        private const val AVERAGE_CAR_LIFE = 15000L

        // expected car count by local hour
        private val ourDensityInterpolator = IntInterpolator(arrayOf(
            InterpolationPoint(0.0f, 1),
            InterpolationPoint(7.0f, 2),
            InterpolationPoint(9.0f, 4),
            InterpolationPoint(11.0f, 3),
            InterpolationPoint(19.0f, 5),
            InterpolationPoint(21.0f, 4),
            InterpolationPoint(22.0f, 3),
            InterpolationPoint(23.0f, 2)
        ))
    }
}
