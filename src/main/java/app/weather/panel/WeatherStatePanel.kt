package app.weather.panel

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class WeatherStatePanel {

    /** Listener that ignores every event. */
    class EmptyListener : EventListener<Event?> {
        /**
         * Empty on purpose, for callers that need a listener but no reaction.
         */
        override fun onEvent(e: Event?) {}
    }
}
