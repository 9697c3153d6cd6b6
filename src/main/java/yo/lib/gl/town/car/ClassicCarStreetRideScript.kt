package yo.lib.gl.town.car

import rand.Random2
import app.bridge.FloatRange
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent

class ClassicCarStreetRideScript(car: Car) : CarScript(car) {
    /**
     * A value of -1 means the car is not waiting at a POI.
     */
    private var stopFinishMs = -1f

    /**
     * POI is entered.
     */
    private val onPoiStop = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // wait some time, for example, for passenger to leave
            stopFinishMs = POI_STOP_RANGE.randomValue()
        }
    }

    private val onStateChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val e = value as VehicleStateChangeEvent
            if (e.state == 2) {
                // State 2 ends this script.
                cancel()
            }
        }
    }

    private fun handleStopFinish() {
        // need to find new POI for the car
        val poi = randomisePoi()

        car.setPoi(poi)
        car.start()
    }

    private fun randomisePoi(): StreetLocation? {
        // Only 20% of rides pick a POI, and a lane without POIs gives none.
        if (Random2.nextFloat() < 0.8) {
            // no POI
            return null
        }

        // use lane POI
        val lane = car.lane
        val list = checkNotNull(lane).pois
        val pois = list ?: return null
        return pois[(Random2.nextFloat() * pois.size).toInt()]
    }

    override fun doFinish() {
        car!!.onStateChange.remove(this.onStateChange)
        car!!.onPoiStop.remove(this.onPoiStop)
    }

    override fun doStart() {
        car!!.onStateChange.add(this.onStateChange)
        car!!.onPoiStop.add(onPoiStop)
        // find new POI for the car
        val poi = randomisePoi()
        // If no POI is chosen, setPoi is not called here, so any POI set earlier stays in place.
        if (poi != null) {
            car!!.setPoi(poi)
        }
        car!!.start()
    }

    override fun doTick(dt: Long) {
        // Counts down the stop at the POI, then picks a new POI and drives on.
        if (stopFinishMs == -1f) return
        stopFinishMs -= dt
        if (stopFinishMs < 0) {
            stopFinishMs = -1f
            // really continue drive after POI stop
            handleStopFinish()
        }
    }

    companion object {
        /**
         * How long stay at POI.
         */
        private val POI_STOP_RANGE = FloatRange(2000f, 10000f)
    }
}
