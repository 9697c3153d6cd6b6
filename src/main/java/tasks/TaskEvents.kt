package tasks

import rs.lib.mp.event.Event

/**
 * Events dispatched by the app's background jobs.
 */
object TaskEvents {
    /** The subscription state changed; [active] tells whether a subscription is on now. */
    class SubscriptionEvent(val active: Boolean) : Event(TYPE_SUBSCRIPTION) {
        companion object {
            const val TYPE_SUBSCRIPTION = "subscription"
        }
    }
}
