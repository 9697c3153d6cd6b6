package yo.lib.gl.town.train

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.vehicle.Vehicle
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A train: its vans are coupled one behind the other, the head at x 0. It runs at preferredVx
 * until, with stopX set, it brakes to stand with its head at stopX for stopDurationMs, then leaves;
 * it is exited once its tail has passed the far border.
 *
 * States: 0 running, 1 standing, 2 exited, 3 braking.
 */
open class Train(landscapeView: LandscapeView, @JvmField val kind: String) : Vehicle(landscapeView, DisplayObjectContainer()) {
    @JvmField
    val vans = ArrayList<Van>()

    /**
     * The length from the head to the tail coupling
     */
    var length = 0f
        private set

    /**
     * Where the head stops, NaN for a train that passes through
     */
    @JvmField
    var stopX = Float.NaN
    @JvmField
    var stopDurationMs = 30000L

    /**
     * Deceleration and acceleration, per ms
     */
    @JvmField
    var acceleration = 0.00005f

    @JvmField
    val onStop = Signal<Train>()

    @JvmField
    val onBoostSteamChange = Signal<Any?>()

    var releasingBoostSteam = false
        set(value) {
            if (field == value) return
            field = value
            onBoostSteamChange.dispatch(null)
        }

    private var standTimer = -1L
    private var isStopDone = false

    fun addVan(van: Van) {
        // Each van hangs behind the previous one; the train runs head first.
        van.setX(-length)
        length += van.attachX
        vans.add(van)
        (content as DisplayObjectContainer).addChild(van)
    }

    override fun tick(deltaTime: Long) {
        val sign = getDirectionSign()
        when (state) {
            0 -> {
                if (vx < preferredVx) vx = Math.min(preferredVx, vx + acceleration * deltaTime)
                if (!isStopDone && !stopX.isNaN()) {
                    val distance = (stopX - getWorldX()) * sign
                    // Braking starts where the distance left equals v² / 2a.
                    if (distance <= vx * vx / (2 * acceleration)) state = 3
                }
            }
            3 -> {
                val distance = (stopX - getWorldX()) * sign
                vx = if (distance <= 0) 0f else Math.max(0f, Math.min(vx, Math.sqrt((2 * acceleration * distance).toDouble()).toFloat()))
                // A stop reached within this tick: the train stands at stopX, not past it.
                if (vx == 0f || vx * deltaTime >= distance) {
                    vx = 0f
                    setWorldX(stopX)
                    isStopDone = true
                    standTimer = stopDurationMs
                    state = 1
                    onStop.dispatch(this)
                }
            }
            1 -> {
                standTimer -= deltaTime
                releasingBoostSteam = standTimer in 0..BOOST_STEAM_MS
                if (standTimer < 0) {
                    releasingBoostSteam = false
                    state = 0
                }
            }
        }
        setWorldX(getWorldX() + sign * vx * deltaTime)
        checkExit()
        super.tick(deltaTime)
    }

    private fun checkExit() {
        if (state == 2) return
        val x = getWorldX()
        val passed = if (getDirectionSign() > 0) x - length > rightBorderX else x + length < leftBorderX
        if (passed) exited()
    }

    companion object {
        private const val BOOST_STEAM_MS = 3000L
    }
}
