package rs.lib.mp.script

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timing.Ticker

/**
 * Finishes once the summed tick deltas reach duration, 1000 by default.
 */
class DurationScript(private var duration: Long = 1000) : Script() {
    private var elapsed: Long = 0
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // Ticks are only subscribed while a ticker is set, so the check only fails if the
            // ticker is cleared while still subscribed.
            tick(checkNotNull(getTicker()).time)
        }
    }

    fun setDuration(value: Long) {
        duration = value
    }

    override fun doFinish() {
        getTicker()?.signal?.remove(tickListener)
    }

    override fun doStart() {
        // Elapsed time restarts from zero on every start, so a restarted script waits the full
        // duration again.
        elapsed = 0
        val ticker = getTicker()
        if (isPlay() && ticker != null) {
            ticker.signal.add(tickListener)
        }
    }

    override fun doTick(t: Long) {
        elapsed += t
        // With duration 1000 and ticks of 16, finish happens on the 63rd tick, when elapsed
        // reaches 1008.
        if (elapsed >= duration) {
            finish()
        }
    }

    override fun setPlay(value: Boolean) {
        if (isPlay() == value) return
        super.setPlay(value)
        val ticker = getTicker()
        if (value) {
            // Resuming before start adds no listener; doStart adds it later if play is still on.
            if (isRunning && ticker != null) {
                ticker.signal.add(tickListener)
            }
        } else {
            ticker?.signal?.remove(tickListener)
        }
    }

    override fun setTicker(value: Ticker?) {
        super.setTicker(value)
        // Subscribes only while both playing and running, the same condition that start and resume
        // use.
        if (isPlay() && isRunning && value != null) {
            value.signal?.add(tickListener)
        }
    }
}
