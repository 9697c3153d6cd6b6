package rs.lib.mp.event

/**
 * Wraps the lambda in a fresh object each call, so two wrappers of one lambda are distinct
 * listeners.
 */
fun toEventListener(lambda: (Any?) -> Unit): EventListener<Any?> {
    return object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            lambda.invoke(event)
        }
    }
}
