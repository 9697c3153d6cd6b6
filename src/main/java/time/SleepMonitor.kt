package time

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment
import timer.DelayTimer
import timing.SleepEvent

/**
 * Follows a daily schedule of events on a moment's local hour: state is the name of the event
 * passed last (before the first event of the day, the last one of the day before still holds).
 * When the state changes, dispatcher fires with the event that changed it. The moment is checked
 * when it changes and once a minute.
 */
class SleepMonitor(private val moment: Moment) {
    val dispatcher = Signal<SleepEvent?>()

    var state: String? = null
        private set

    private var events: List<SleepEvent> = emptyList()
    private val timer = DelayTimer(60000L)

    private val momentListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            update()
        }
    }

    init {
        moment.onChange.add(momentListener)
        timer.onTick.add(momentListener)
        timer.start()
    }

    fun setEvents(list: List<SleepEvent>) {
        events = list.sortedBy { it.hour }
        update()
    }

    /**
     * The event that holds at the given hour of day.
     */
    fun findEvent(hour: Float): SleepEvent? {
        if (events.isEmpty()) return null
        return events.lastOrNull { it.hour <= hour } ?: events.last()
    }

    private fun update() {
        val event = findEvent(moment.getLocalRealHour()) ?: return
        if (event.name == state) return
        state = event.name
        dispatcher.dispatch(event)
    }

    fun dispose() {
        moment.onChange.remove(momentListener)
        timer.dispose()
        dispatcher.clear()
    }
}
