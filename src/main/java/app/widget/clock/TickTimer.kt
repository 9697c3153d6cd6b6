/*
 * Repeating timer built on DelayTimer: each tick stops it, dispatches onTick, then re-arms it with
 * the latest interval, so listeners may change the interval through setInterval.
 */
package app.widget.clock

import timer.DelayTimer
import system.AppHolder
import rs.lib.mp.event.Signal
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import android.content.Context

class TickTimer {
    private var timer: DelayTimer? = null
    private val tickListener = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            val delayTimer = timer
            if (delayTimer != null) {
                delayTimer.stop()
                onTick.dispatch(null)
                // A tick listener may dispose or restart this timer; the old DelayTimer is then
                // left stopped rather than re-armed.
                if (timer !== delayTimer) return
                delayTimer.setInterval(intervalMs)
                delayTimer.start()
            }
        }
    }
    private var intervalMs: Long = 1000L
    private val context: Context = AppHolder.get().context

    @JvmField
    var onTick = Signal()

    fun dispose() {
        val delayTimer = timer
        if (delayTimer != null) {
            delayTimer.events.remove(tickListener)
            delayTimer.stop()
            timer = null
        }
    }

    /**
     * Stored for later ticks and for start.
     */
    fun setInterval(intervalMs: Long) {
        this.intervalMs = intervalMs
        val delayTimer = timer
        delayTimer?.setInterval(intervalMs)
    }

    fun start() {
        // A second start call is ignored while a timer exists.
        if (timer != null) return
        val delayTimer = DelayTimer(intervalMs)
        delayTimer.events.addListener(tickListener)
        delayTimer.start()
        timer = delayTimer
    }

    companion object
}
