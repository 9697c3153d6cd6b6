package ui

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * A subscription to a model's changes: [changeEvent] fires on each change for as long as the
 * subscription lasts; [dispose] ends it, removing its listeners and telling the model.
 */
class SubscriptionHandle(private val onDispose: (() -> Unit)? = null) {
    val changeEvent: Signal<Any?> = Signal()

    /** The same signal as [changeEvent], under the name the listeners' owners remove from. */
    val events: Signal<Any?>
        get() = changeEvent

    var isDisposed = false
        private set

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        changeEvent.clear()
        onDispose?.invoke()
    }

    companion object {
        /**
         * Subscribes to [source]: each event it sends is passed on through [changeEvent] until the
         * handle is disposed.
         */
        @JvmStatic
        fun <T> subscribe(source: Signal<T>): SubscriptionHandle {
            lateinit var handle: SubscriptionHandle
            val relay = object : EventListener<T> {
                override fun onEvent(value: T) {
                    if (!handle.isDisposed) handle.changeEvent.dispatch(value)
                }
            }
            handle = SubscriptionHandle { source.remove(relay) }
            source.add(relay)
            return handle
        }
    }
}
