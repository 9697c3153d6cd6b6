/*
 * Wraps a Kotlin lambda as an EventListener that forwards each event to it.
 */
package rs.lib.mp.event

fun <T> toEventListener(lambda: (T) -> Unit): EventListener<T> {
    return object : EventListener<T> {
        override fun onEvent(event: T) {
            lambda.invoke(event)
        }
    }
}
