package core

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timer.DelayTimer

/**
 * Calls [callback] again after growing pauses: the n-th [retry] waits the n-th interval (seconds),
 * and the last interval repeats. [reset] starts over from the first interval.
 */
class RetryTimer(private val callback: () -> Unit) {
    private var intervals = intArrayOf(1, 2, 5, 10, 30, 60)
    private var timer: DelayTimer? = null

    /** The number of retries since the last reset. */
    var counter = 0
        private set

    private val tick = EventListener<Event> {
        timer = null
        callback()
    }

    fun setIntervals(value: IntArray) {
        require(value.isNotEmpty()) { "intervals are empty" }
        intervals = value
    }

    val isPending: Boolean
        get() = timer != null

    /** Schedules the next call; a pending one is replaced. */
    fun retry() {
        cancel()
        val seconds = intervals[counter.coerceAtMost(intervals.size - 1)]
        counter++
        val t = DelayTimer(seconds * 1000L, 1)
        t.onTick.add(tick)
        timer = t
        t.start()
    }

    /** Cancels a pending call and starts the intervals over; with [runNow] the callback runs at once. */
    @JvmOverloads
    fun reset(runNow: Boolean = false) {
        cancel()
        counter = 0
        if (runNow) callback()
    }

    private fun cancel() {
        val t = timer ?: return
        timer = null
        t.onTick.remove(tick)
        t.stop()
    }
}
