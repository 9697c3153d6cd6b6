/*
 * Script driven by its own DelayTimer instead of a Ticker. start() runs the timer only while
 * playing and forwards each timer event to onTimerTick. setPlay switches the timer on or off, and
 * finish stops it and detaches the listener. The timer delay is scaled by BuildFlags.timeScale, so
 * a delay of 33 with a scale of 2 gives 66.
 */
package rs.lib.mp.script

import app.bridge.BuildFlags
import log.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timer.DelayTimer

abstract class TimerScript(delay: Long = 33) : Script() {
    @JvmField
    var timer: DelayTimer
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            onTimerTick(e)
        }
    }
    @JvmField
    protected var duration: Long = 0

    protected open fun onTimerTick(e: Event) {
        // override in subclass
    }

    override fun finish() {
        if (!isRunning) {
            Log2.i("TimerScript.finish(), unexpected call, the script is not running")
            return
        }
        timer.stop()
        timer.signal.remove(tickListener)
        super.finish()
    }

    override fun isPlay() = super.isPlay()

    override fun setPlay(value: Boolean) {
        if (super.isPlay() == value) return
        super.setPlay(value)
        updateTimerState()
    }

    override fun start() {
        super.start()
        updateTimerState()
        timer.signal.add(tickListener)
    }

    /**
     * The timer runs only when the script is both playing and running, and is stopped in every
     * other case.
     */
    private fun updateTimerState() {
        if (isPlay() && isRunning) {
            timer.start()
        } else {
            timer.stop()
        }
    }

    init {
        timer = DelayTimer((delay * BuildFlags.timeScale).toLong())
    }
}
