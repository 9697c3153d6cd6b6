package rs.lib.mp.event

/**
 * A listener that hands each event's value to [f]; a new object each call, so it can be added
 * and later removed by reference.
 */
fun <T> createEventListener(f: (T?) -> Unit): EventListener<T> {
    return object : EventListener<T> {
        override fun onEvent(e: T) {
            f(e)
        }
    }
}
