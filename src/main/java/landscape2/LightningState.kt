package landscape2

import lightning.ThunderboltEvent
import rand.Random2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import timer.DelayTimer

/**
 * Lightning over the landscape, its context's thunder model. While a thunderstorm goes on and the
 * landscape plays, a bolt strikes every few seconds: its start, flash and finish go out on the
 * signals below (the sky draws the bolt). A flash lights the scene only outdoors; its intensity
 * (0..1) is 1 from the flash to the finish.
 */
class LightningState(private val context: LandscapeContext) {
    private var outdoor = false
    private var flashIntensity = 0f
    val startSignal = Signal<Any?>()
    val flashSignal = Signal<Any?>()
    val progressSignal = Signal<Any?>()
    val finishSignal = Signal<Any?>()
    private val timer = DelayTimer(0)
    private var bolt: ThunderboltEvent? = null
    private var flashed = false
    private var boltCount = 0

    init {
        timer.onTick.add(object : EventListener<Event> {
            override fun onEvent(e: Event) = onTimer()
        })
        context.onPlayChange.addLambda { update(null) }
    }

    fun isFlashing(): Boolean = outdoor && flashIntensity > 0f

    fun getFlashIntensity(): Float = if (outdoor) flashIntensity else 0f

    /**
     * Follows the weather and play: without a thunderstorm no bolt strikes and no flash goes on.
     */
    fun update(value: Any?) {
        val storm = context.getWeather().sky.thunderstorm.have() && context.isPlay()
        if (storm && !timer.isRunning) {
            timer.setDelay(nextBoltDelay())
            timer.start()
        } else if (!storm) {
            timer.stop()
            finishBolt()
        }
    }

    /**
     * A bolt starts, flashes 100 ms later and finishes 200 ms after the flash; the next one
     * starts 2 to 12 seconds after that.
     */
    private fun onTimer() {
        val current = bolt
        if (current == null) {
            val started = ThunderboltEvent(ThunderboltEvent.Info("bolt" + ++boltCount, Random2.nextFloat() * 2 - 1))
            bolt = started
            startSignal.dispatch(started)
            timer.setDelay(100)
        } else if (!flashed) {
            flashed = true
            flashIntensity = 1f
            flashSignal.dispatch(current)
            progressSignal.dispatch(current)
            timer.setDelay(200)
        } else {
            finishBolt()
            timer.setDelay(nextBoltDelay())
        }
    }

    private fun finishBolt() {
        val current = bolt ?: return
        bolt = null
        flashed = false
        flashIntensity = 0f
        finishSignal.dispatch(current)
    }

    private fun nextBoltDelay(): Long = 2000L + (Random2.nextFloat() * 10000).toLong()

    fun setOutdoor(value: Boolean) {
        outdoor = value
    }

    fun dispose() {
        timer.dispose()
        flashIntensity = 0f
    }
}
