/*
 * Fires tickEvent repeatedly while running: start schedules the first tick on Clock's timer, each
 * tick dispatches and schedules the next, and stop cancels the pending callback.
 */
package app.flags

import core.Clock
import log.Log2
import rs.lib.mp.event.Signal
import time.TimeUtils

class TimeTicker {

    /**
     * The same lambda instance goes to both schedule and cancel.
     */
    private val tickCallback = {
        tick()
    }

    @JvmField
    val tickEvent = Signal()

    private var running = false
    val isRunning get() = running

    private fun tick() {
        Log2.debug(TAG, "onTick")
        // A tick already queued when stop ran does nothing.
        if (!running) return

        tickEvent.dispatch()

        scheduleNextTick()
    }

    private fun scheduleNextTick() {
        var t = Clock.now()
        // If nextBoundary returns t + 1000, the delay is 61500 ms.
        var nextTime = TimeUtils.nextBoundary(t) + 60500L
        val delay = nextTime - t

        Log2.debug(TAG, "queueNextTick: next after $delay ms")
        Clock.timer().schedule(tickCallback, delay)
    }

    fun start() {
        Log2.debug(TAG, "start")
        check(!running)
        if (running) return
        running = true
        scheduleNextTick()
    }

    fun stop() {
        Log2.debug(TAG, "stop")
        check(running)
        if (!running) return
        running = false
        Clock.timer().cancel(tickCallback)
    }

    companion object {
        private const val TAG = "TimeTicker"
    }
}
