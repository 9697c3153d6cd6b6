package app.layout2

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import timer.DelayTimer

/**
 * A shared once-a-second tick for controls that refresh what they show (e.g. the memory monitor).
 * Its timer runs while it has listeners, on the thread that added the first of them.
 */
object Ticker {
    private const val INTERVAL_MS = 1000L
    private val signal = Signal<Event>()
    private var timer: DelayTimer? = null
    private var count = 0

    fun add(listener: EventListener<Event>) {
        if (signal.hasListener(listener)) return
        signal.add(listener)
        count++
        if (timer == null) {
            val t = DelayTimer(INTERVAL_MS)
            t.onTick.add(EventListener { e -> signal.dispatch(e) })
            timer = t
            t.start()
        }
    }

    fun remove(listener: EventListener<Event>) {
        if (!signal.hasListener(listener)) return
        signal.remove(listener)
        count--
        if (count <= 0) {
            count = 0
            timer?.dispose()
            timer = null
        }
    }
}
