/*
 * Keeps listeners for each event type string and delivers events to them, either at once or later
 * through a thread controller's idle callbacks. A null type is a key of its own. Both dispatch
 * paths set the event's target to this dispatcher first and always return true.
 */
package rs.lib.mp.event

import app.bridge.Callback2
import rs.lib.mp.thread.ThreadController

abstract class EventDispatcher {
    private val listenersMap: MutableMap<String?, MutableList<EventListener<Any>>> = HashMap()

    /**
     * Adding the same listener twice stores it twice, so it is called twice per dispatch; the list
     * keeps insertion order.
     */
    fun addEventListener(type: String?, eventListener: EventListener<Any>) {
        var listeners: MutableList<EventListener<Any>>? = listenersMap[type]
        if (listeners == null) {
            listeners = ArrayList()
            listenersMap[type] = listeners
        }
        listeners.add(eventListener)
    }

    fun dispatchEvent(event: Event): Boolean {
        val listeners = listenersMap[event.type]
        event.target = this
        if (listeners != null) {
            // Iterates a snapshot, so a listener added or removed from inside onEvent takes effect
            // from the next dispatch.
            for (listener in listeners.toList()) {
                listener.onEvent(event)
            }
        }
        return true
    }

    fun hasEventListener(type: String?): Boolean {
        val collection = listenersMap[type]
        return collection != null && !collection.isEmpty()
    }

    /**
     * Removes only the first matching entry; an emptied list stays in the map, and
     * hasEventListener treats it as having no listeners.
     */
    fun removeEventListener(type: String?, eventListener: EventListener<Any>) {
        val listeners = listenersMap[type]
        if (listeners != null) {
            listeners.remove(eventListener)
        }
    }

    fun dispatchEvent(event: Event, threadController: ThreadController): Boolean {
        val listeners = listenersMap[event.type]
        event.target = this
        if (listeners != null) {
            // Each listener becomes its own idle callback, so none runs during this call; they all
            // receive the same event object later, queued in list order.
            for (listener in listeners) {
                threadController.addIdleCallback(object : Callback2 {
                    override fun run() {
                        listener.onEvent(event)
                    }
                })
            }
        }
        return true
    }
}
