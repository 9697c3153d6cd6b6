package yo.lib.gl.effects.smoke

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment
import timer.DelayTimer

/**
 * Follows a daily fire schedule against a moment's local time: [state] is the state of the last
 * event at or before the local hour, wrapping to the day's last event before the first one ("off"
 * without events). [event] fires with the event that took over whenever the state changes; the
 * moment's changes and a one-minute timer (for a live moment) are watched.
 */
class FireMonitor {
    val event = Signal<FireEvent?>()
    var state: String = "off"
        private set
    private var events: List<FireEvent> = emptyList()
    private var moment: Moment? = null
    private val timer = DelayTimer(60000L)

    private val onMomentChange = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            update()
        }
    }

    private val onTick = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            update()
        }
    }

    init {
        timer.onTick.add(onTick)
    }

    fun setEvents(events: List<FireEvent>) {
        this.events = events.sortedBy { it.time }
        update()
    }

    fun setMoment(moment: Moment?) {
        this.moment?.onChange?.remove(onMomentChange)
        this.moment = moment
        moment?.onChange?.add(onMomentChange)
        if (moment != null) timer.start() else timer.stop()
        update()
    }

    /**
     * The event in force at local hour [hour]: the last one not later than it, else the last of the
     * day before.
     */
    fun findEvent(hour: Float): FireEvent? {
        if (events.isEmpty()) return null
        var result = events.last()
        for (e in events) {
            if (e.time > hour) break
            result = e
        }
        return result
    }

    private fun update() {
        val moment = moment ?: return
        val current = findEvent(moment.getLocalRealHour())
        val newState = current?.state ?: "off"
        if (newState == state) return
        state = newState
        event.fire(current)
    }

    fun dispose() {
        setMoment(null)
        timer.onTick.remove(onTick)
        timer.dispose()
    }
}
