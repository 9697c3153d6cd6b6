/*
 * Manages the seats of a bench: it reserves them for men, places them across screenXRange and
 * frees them again. A reservation sets seat.man and subscribes to that man's disposal. releaseSeat
 * undoes both, whether called by ManBenchScript.doFinish, by the disposal listener or by
 * doDispose. Only one- or two-seat benches are placed; other counts make reserveSeat return null.
 * isGoodCondition combines the part's emptiness with a weather check, and ManBenchScript polls it.
 */
package yo.lib.gl.town.bench

import rand.Random2
import app.bridge.FloatRange
import log.Log2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dEvent
import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

/**
 * A part showing a bench.
 */
open class BenchPart(id: String, scale: Float, seatCount: Int) : TappableMaterialPart(id, scale) {
    /**
     * Called by ManBenchScript.doFinish when the script finishes without being cancelled.
     */
    @JvmField
    var exitHandler: ExitHandler? = null
    /**
     * Must be set before any reservation, since reserveSeatForIndex reads it to place seats.
     */
    lateinit var screenXRange: FloatRange

    /**
     * Screen Y position of a man sitting on the bench.
     */
    @JvmField
    var seatScreenY: Float = 0f
    /**
     * Depth of the bench. It is used both as the man's world Z and to project seatScreenY into
     * world Y.
     */
    @JvmField
    var z: Float = 0f
    var seatPopulateMaxChance = 0.5f
    /**
     * Minimum feels-like temperature for good weather; the comparison is inclusive.
     */
    var goodTemperature = -15f
    var goodWeatherOnly: Boolean = true
    val seats = ArrayList<BenchSeat>(seatCount)

    /**
     * Frees the seat of a man disposed while holding a reservation. It throws if no seat points to
     * him, since it is registered only on reservation.
     */
    private val onManDisposed = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val value = value as Actor2dEvent?
            val e = value as Actor2dEvent
            val man = e.actor as Man
            val seat = findSeatForMan(man) ?: throw IllegalStateException("seat not found for man")
            releaseSeat(seat)
        }
    }

    init {
        for (i in 0 until seatCount) {
            seats.add(i, BenchSeat(this))
        }
    }

    /**
     * Counts seats that have a man, whether or not he is already sitting.
     */
    private fun findReservedSeatCount(): Int {
        var count = 0
        val seatCount = seats.size
        for (i in 0 until seatCount) {
            val seat = seats[i]
            if (seat.isReserved) count++
        }
        return count
    }

    private fun findSeatForMan(man: Man): BenchSeat? {
        val seatCount = seats.size
        for (i in 0 until seatCount) {
            val seat = seats[i]
            if (seat.man == man) return seat
        }
        return null
    }

    private fun isGoodWeather(): Boolean {
        val moment = context.getWeather()
        val feelsLikeTemperature = moment.feelsLikeTemperature.safeValue
        val precipitation = moment.sky.precipitation
        // Good means neither rain nor hail and a feels-like temperature at or above
        // goodTemperature.
        return !precipitation.isRain() && !precipitation.isHail() && feelsLikeTemperature >= goodTemperature
    }

    /**
     * Releasing each reserved seat also unsubscribes from its man's disposal before the list is
     * cleared.
     */
    override fun doDispose() {
        val n = seats.size
        for (i in 0 until n) {
            val seat = seats[i]
            if (seat.isReserved) {
                releaseSeat(seat)
            }
        }
        seats.clear()
    }

    fun enter(seat: BenchSeat) {
        val script = ManBenchScript(this, seat)
        // Throws if the seat is not reserved; the reserved man runs the script.
        checkNotNull(seat.man).runScript(script)
    }

    val seatCount: Int
        get() = seats.size

    /**
     * Returns true if at least one seat is not reserved.
     */
    fun haveVacantSeat(): Boolean {
        val occupiedSeatCount = findReservedSeatCount()
        return seats.size != occupiedSeatCount
    }

    fun isGoodCondition(): Boolean {
        // With goodWeatherOnly false, only the part's emptiness matters.
        return !this.isEmpty && if (goodWeatherOnly) isGoodWeather() else true
    }

    fun releaseSeat(seat: BenchSeat) {
        // Requires a reserved seat. It clears both flags so the seat counts as vacant again.
        val man = checkNotNull(seat.man)
        man.onDisposed.remove(onManDisposed)
        seat.occupied = false
        seat.man = null
    }

    fun reserveSeat(man: Man): BenchSeat? {
        // A single seat is always index 0, and the result is null if it is taken.
        if (seats.size == 1) {
            return reserveSeatForIndex(man, 0)
        } else if (seats.size == 2) {
            val reservedSeatCount = findReservedSeatCount()
            if (reservedSeatCount == 0) {
                // When both seats are free, the seat is picked at random with equal odds.
                return reserveSeatForIndex(man, if (Random2.nextDouble() < 0.5) 0 else 1)
            }
            // Otherwise the seat other than index 0 is tried. If seat 0 is free, 0 is taken. If
            // seat 0 is reserved, index 1 is tried, and the result is null when both are taken.
            return reserveSeatForIndex(man, if (seats[0].isReserved) 1 else 0)
        }
        Log2.i("Unexpected seat count, value=" + seats.size)
        return null
    }

    fun reserveSeatForIndex(man: Man, index: Int): BenchSeat? {
        var seat = seats[index]
        if (seat.isReserved) {
            return null
        }
        seat.man = man
        man.onDisposed.add(onManDisposed)
        // One seat sits at the centre of screenXRange. Two seats sit at its start (index 0) and
        // its end (index 1).
        if (seats.size == 1) {
            seat.x = screenXRange.getCenter()
        }
        if (seats.size == 2) {
            if (index == 0) {
                seat.x = screenXRange.getStart()
            } else {
                seat.x = screenXRange.getEnd()
            }
        }
        return seat
    }

    interface ExitHandler {
        fun onExit(seat: BenchSeat, man: Man)
    }
}
