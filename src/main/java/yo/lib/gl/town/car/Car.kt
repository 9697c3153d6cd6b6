/*
 * Simulates one car driving along a street lane. Each tick it picks a target speed and
 * acceleration from three inputs: a tap-requested stop, an optional point of interest (POI), and
 * the nearest same-direction car ahead. It then moves the car. State 0 is driving and state 1 is
 * the stopped state: while driving, tick brakes as needed, and while stopped it counts down timers
 * that honk or call start(). start() subscribes to the car ahead, and when that car starts again
 * this car schedules its own restart. Reaching the POI stops the car and dispatches EVENT_POI_STOP
 * through onPoiStop.
 */
package yo.lib.gl.town.car

import random.MathUtil
import rand.Random2
import util.DirectionUtil
import app.bridge.FloatRange
import kotlin.math.abs
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.vehicle.StreetVehicle
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent

open class Car(streetLife: StreetLife, symbolName: String) : StreetVehicle(streetLife, symbolName, 0.85f) {
    /**
     * This light can be used for police cars.
     */
    @JvmField
    protected var beaconLight: BeaconLight? = null
    private var isBeaconOn = false
    /**
     * Set by a tap while driving; tick then aims for zero speed and, once practically still, stops
     * and schedules a restart.
     */
    private var isStopRequested = false
    private var poi: StreetLocation? = null
    /**
     * Nearest same-direction car ahead, looked up on each start(); this car listens to its state
     * changes until the next start() or disposal.
     */
    private var previousCar: Car? = null
    @JvmField
    var onPoiStop = Signal()
    /**
     * Countdown in ms to an automatic start() while in state 1; -1 means nothing is scheduled.
     */
    private var startDelayMs = -1L
    /**
     * Restart delay picked on tap (60000–90000 ms); copied into startDelayMs only once the
     * requested stop completes.
     */
    private var requestedStopDelayMs = -1L
    /**
     * X of the accepted POI, or NaN when there is none; tick tests this value, not poi.
     */
    private var poiX = Float.NaN
    /**
     * Countdown in ms before honking at a stopped car ahead; -1 means inactive.
     */
    private var previousCarStopHonkToleranceMs = -1L
    /**
     * Scratch list reused by doFindVacantX and cleared at the start of each call.
     */
    private val tempCars: ArrayList<Car> = ArrayList()

    /**
     * -1 means default color.
     */
    @JvmField
    protected var flasherColor = -1

    /**
     * Distance to keep from the car ahead when stopping.
     */
    private var safeStopDistance: Float = 0f

    /**
     * Keep this distance while making car drive.
     */
    private var safeDriveDistance = 0f

    init {
        val vectorScale = landscapeVectorScale
        val random = Random2
        // Per-car random spacing: the stop distance is 20–100 and the drive distance is 50–100,
        // both times the landscape scale.
        safeStopDistance = (20 + 80 * random.nextFloat()) * vectorScale
        safeDriveDistance = (50 + 50 * random.nextFloat()) * vectorScale

        setVectorGroundLightPoint(35f, 12f)
    }

    private fun findPreviousCar(): Car? {
        val lane = checkNotNull(lane)
        val street = checkNotNull(lane.street)

        val actors = street.actors
        val length = actors.size
        // find previous car
        var previousCar: Car? = null
        // search for nearest previous
        var minDistance = Float.MAX_VALUE
        for (i in 0 until length) {
            val actor = actors[i]
            if (actor !is Car) continue
            val a = actor
            if (this === a) continue
            if (direction != a.direction) continue
            // car must be ahead in the driving direction
            val isPrevious = (a.worldX > worldX) == (direction == 2)
            if (!isPrevious) continue
            val d = abs(a.worldX - worldX)
            // Keeps the closest car ahead, so with cars at distances 300 and 120 the one at 120
            // wins.
            if (previousCar == null || d < minDistance) {
                previousCar = a
                minDistance = d
            }
        }
        return previousCar
    }

    private fun handlePoiStop() {
        val event = ActorEvent(EVENT_POI_STOP, this)
        onPoiStop.dispatch(event)
    }

    override fun doAdded() {
        super.doAdded()
        updateBeaconVisibility()
    }

    override fun doDispose() {
        // Unsubscribes from the car ahead so its later state changes no longer reach this disposed
        // car.
        if (previousCar != null) {
            previousCar!!.onStateChange?.remove(onPreviousCarStateChange)
        }
        super.doDispose()
    }

    override fun doFindVacantX(startX: Float): Float {
        var x = startX
        tempCars.clear()
        val lane = checkNotNull(lane)
        val street = checkNotNull(lane.street)
        val length = street.actors.size
        // sort through all actors to find cars with same direction and SORT them
        for (i in 0 until length) {
            val actor = street.actors[i]
            if (actor !is Car) continue
            val a = actor
            if (this === a) continue
            if (direction != a.direction) continue
            // Insertion keeps tempCars ordered front-most first: the scan stops at the first
            // listed car that a is ahead of, and a is inserted there.
            var index = 0

            // keep cars sorted along the driving direction
            val size = tempCars.size
            while (index < size) {
                val b = tempCars[index]
                if ((a.worldX > b.worldX) == (a.direction == 2)) break
                index++
            }
            tempCars.add(index, a)
        }
        // shift x given driving direction of a car
        val dir = DirectionUtil.sign(direction)
        val tempCarsSize = tempCars.size
        for (j in 0 until tempCarsSize) {
            val b = tempCars[j]
            // x moves only when it clears b neither from behind nor from in front. Example: dir
            // +1, b at 500, both widths 100, safeDriveDistance 60, x 480; neither test passes, so
            // x becomes 500 - 160 = 340. Processing front to back lets each shift be rechecked
            // against the cars further back.
            if (!((b.worldX - x) * dir - (b.boundsWidth / 2 + boundsWidth / 2 + safeDriveDistance) > 0)
                && !((x - b.worldX) * dir - (b.boundsWidth / 2 + boundsWidth / 2 + b.safeDriveDistance) > 0)
            ) {
                x = b.worldX - (b.boundsWidth / 2 + boundsWidth / 2 + safeDriveDistance) * dir
            }
        }
        return x
    }

    override fun doTap(e: PixiEvent) {
        super.doTap(e)
        // A tap while driving requests a stop, with a restart 60–90 s later.
        if (state == 0) {
            isStopRequested = true
            requestedStopDelayMs = MathUtil.randomInRange(MANUAL_STOP_RANGE).toLong()
        }

        if (state == 1) {
            // A tap while stopped restarts the car, unless the car ahead is also stopped within
            // safeStopDistance.
            if (previousCar != null && previousCar!!.state == 1) {
                val d = checkNotNull(previousCar)
                val distance = getDistance(d, this)
                if (distance <= safeStopDistance) {
                    // respect previous car!
                    return
                }
            }
            start()
        }
    }

    protected open fun doUpdateCabinLight(dob: DisplayObject) {
        dob.setColorTransform(airLight)
    }

    override fun doUpdateLight() {
        super.doUpdateLight()

        // The cabin is lit by airLight, or by whatever an override of doUpdateCabinLight applies.
        var c = container.getChildByNameOrNull("cabin")
        c?.let { doUpdateCabinLight(it) }

        var dob = container.getChildByNameOrNull("flasher")
        if (dob != null && dob.isVisible) {
            var bodyDob: DisplayObject? = null
            var lampDob: DisplayObject? = null
            // A flasher is either a container with body and lamp children, or a single object that
            // is treated as the body.
            if (dob is DisplayObjectContainer) {
                val container = dob
                bodyDob = container.getChildByNameOrNull("body")
                lampDob = container.getChildByNameOrNull("lamp")
            }
            if (bodyDob == null) {
                bodyDob = dob
            }

            bodyDob!!.setColorTransform(light)
            if (lampDob != null) {
                var lampLight = airLight
                // A custom flasherColor builds the lamp colour in colorBuffer and multiplies it by
                // light; otherwise the lamp uses airLight.
                if (flasherColor != -1) {
                    lampLight = colorBuffer
                    ColorTransform.setColor(lampLight, flasherColor)
                    ColorTransform.multiply(colorBuffer, light)
                }
                lampDob.setColorTransform(lampLight)
            }
        }

        if (beaconLight != null) {
            updateBeaconLight()
        }
    }

    fun setBeaconOn(value: Boolean) {
        if (isBeaconOn == value) return
        isBeaconOn = value
        updateBeaconVisibility()
    }

    fun setPoi(poi: StreetLocation?) {
        val landscapeView = landscapeView

        val uiScale = landscapeView.vectorScale
        // The old POI is cleared first, so a null or rejected POI leaves the car with none.
        this.poi = null
        poiX = Float.NaN
        if (poi == null) return

        val poiDirection = directionSign

        // no POI if driver has no time to stop there
        val stopDistance = 50f * uiScale
        // Example: screenX 100, scale 1, moving in the + direction gives driveToPoiX 150, so a POI
        // at 140 is rejected and one at 200 is accepted.
        val driveToPoiX = screenX + stopDistance * poiDirection
        val isForward = (poi.x - driveToPoiX) * poiDirection > 0
        if (isForward) {
            this.poi = poi
            poiX = poi.x
        }
    }

    override fun start() {
        super.start()
        // Moves the listener from the previous car ahead to the newly found one, so only one car
        // ahead is ever observed.
        if (previousCar != null) {
            previousCar!!.onStateChange?.remove(onPreviousCarStateChange)
        }

        previousCar = findPreviousCar()
        if (previousCar != null) {
            previousCar!!.onStateChange?.add(onPreviousCarStateChange)
        }
    }

    override fun stop() {
        isStopRequested = false
        // Cancels any pending restart, so a stop() from outside is not undone by an earlier
        // schedule.
        startDelayMs = -1
        super.stop()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        val uiScale = landscapeVectorScale

        if (state == 0) {
            // driving

            val dir = directionSign

            var realVx = preferredVx
            val carX = screenX
            var realEta = preferredAcceleration
            // A requested stop aims for speed 0 at the normal acceleration, so the car slows
            // gradually.
            if (isStopRequested) {
                realVx = 0f
            }

            // check the POI
            if (!poiX.isNaN()) {
                // poiDistance is the signed distance still to go along the driving direction; once
                // negative, the POI has been passed.
                val poiDistance = (poiX - carX) * dir
                if (poiDistance < 0) {
                    // reached the POI
                    stop()
                    poi = null
                    poiX = Float.NaN
                    handlePoiStop()
                    return
                }

                // will we brake before the POI?
                val carVx = this.vx
                val carEta = preferredAcceleration
                // Braking distance is v²/(2a). Example: vx 2 and acceleration 0.5 give 4; if only
                // 2 remains, realEta becomes 4/2/2 = 1, the deceleration that stops exactly at the
                // POI.
                val brakeStopDistance = carVx * carVx / carEta / 2
                if (poiDistance < brakeStopDistance) {
                    // need to break
                    realEta = carVx * carVx / poiDistance / 2 // completely new acceleration
                    realVx = Math.min(realVx, 0.01f * uiScale)
                }
            }

            // Can stop until crash into a car ahead (if car ahead is stopped as well)
            val canStopForPreviousCar = if (previousCar != null) {
                // this can return negative value
                val gap = getDistance(previousCar!!, this)

                val ahead = gap // remainig space until previous car

                val d = vx - previousCar!!.vx

                // check: car is not on safe distance to previous car?
                if (gap <= safeStopDistance + d * d / realEta / 2) {

                    // Never aims faster than the car ahead while close to it.
                    realVx = Math.min(realVx, previousCar!!.vx)
                    if (d > 0) {
                        val brakeDistance: Float = d * d / realEta / 2
                        // When closing in, raises the deceleration so the relative speed reaches
                        // zero right at the safe stop distance.
                        if (brakeDistance > ahead - safeStopDistance) {
                            // brake hard enough to keep the safe distance
                            realEta = d * d / (ahead - safeStopDistance) / 2
                        }
                    }

                    // Can stop until crash into a car ahead
                    realVx <= vx && previousCar!!.state == 1
                } else {
                    // Not near previous car so can't be stopped by it
                    false
                }
            } else {
                // No car ahead so can't be stopped by what's ahead
                false
            }
            // Speed is updated toward the target before motion is applied with the new speed.
            tickSpeed(dt.toFloat(), realVx, realEta)
            tickMotion(dt.toFloat())

            // if practically stopped
            if (abs(vx) < 0.0001f * uiScale) {
                if (isStopRequested) {
                    stop()
                    // Must follow stop(), since stop() resets startDelayMs to -1.
                    startDelayMs = requestedStopDelayMs
                    // remember to start later
                } else if (canStopForPreviousCar) {
                    // Starts the honk countdown only when the stop was caused by a stopped car
                    // ahead.
                    previousCarStopHonkToleranceMs = ((1000 + 5 * Random2.nextFloat()) * uiScale).toLong()
                    // remember to honk later
                    stop()
                }
            }
        } else if (state == 1) {
            // While stopped, each tick counts down the honk and restart timers by dt; each timer
            // fires once and then resets to -1.
            if (previousCarStopHonkToleranceMs != -1L) {
                previousCarStopHonkToleranceMs -= dt
                if (previousCarStopHonkToleranceMs < 0) {
                    previousCarStopHonkToleranceMs = -1
                    honk(null)
                }
            }
            if (startDelayMs != -1L) {
                startDelayMs -= dt
                if (startDelayMs < 0) {
                    startDelayMs = -1
                    // really start after delay
                    start()
                }
            }
        }

        // The beacon animates only while visible, which updateBeaconVisibility ties to isBeaconOn.
        if (beaconLight != null && beaconLight!!.isVisible) {
            beaconLight!!.tick(dt)
        }
    }

    protected fun updateBeaconLight() {
        val light = beaconLight
        if (light != null) {
            // The beacon takes on the surrounding air light, and ctvUpdated applies the copied
            // values.
            ColorTransform.copy(airLight, light.ctv)
            light.ctvUpdated()
        }
    }

    protected fun updateBeaconVisibility() {
        // Called from doAdded and setBeaconOn; does nothing until a subclass has created
        // beaconLight.
        if (beaconLight != null) {
            beaconLight!!.isVisible = isBeaconOn
            if (isBeaconOn) {
                updateBeaconLight()
            }
        }
    }

    /** Buffer for the lamp colour, rebuilt on each light update. */
    private val colorBuffer = ColorTransform.create()

    private val onPreviousCarStateChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val event = value as VehicleStateChangeEvent
            // Reacts only when the car ahead switches to state 0 while this car is in state 1.
            // Then this car restarts immediately with 20% chance, after 0–2000 ms otherwise, and
            // after 5000–15000 ms with 1% chance within that branch.
            if (event.state == 0 && state == 1) {
                if (Random2.nextFloat() < 0.2) {
                    // start immediately
                    startDelayMs = 0
                } else {
                    startDelayMs = (2000 * Random2.nextFloat()).toLong()
                    // rarely wait for 5 - 15 sec
                    if (Random2.nextFloat() < 0.01) {
                        startDelayMs = ((5 + 10 * Random2.nextFloat()) * 1000).toLong()
                    }
                }
            }
        }
    }

    companion object {
        const val EVENT_POI_STOP = "poiStop"

        /**
         * Time range when car stopped after user tap (remembered). After this time car starts driving again.
         */
        private val MANUAL_STOP_RANGE = FloatRange(60000f, 90000f)

        /**
         * Distance between two cars.
         */
        private fun getDistance(car1: Car, car2: Car): Float {
            val x1: Float
            val x2: Float
            // Example with car1 ahead in direction 2: screenX 300 and 100 with widths 100 each
            // give 300 - 100 - 50 - 50 = 100. For other directions the x values swap, so the
            // result stays the gap ahead.
            if (car1.direction == 2) {
                x1 = car1.screenX
                x2 = car2.screenX
            } else {
                x1 = car2.screenX
                x2 = car1.screenX
            }
            val distance = x1 - x2 - car1.boundsWidth / 2 - car2.boundsWidth / 2
            return distance
        }

        const val SYMBOL_SCALE = 0.85f

        const val RED_FLASHER_COLOR = 16731722

        const val BLUE_FLASHER_COLOR = 7382783
    }
}
