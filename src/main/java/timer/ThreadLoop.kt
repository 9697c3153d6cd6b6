package timer

/**
 * The run loop of a thread controller: wake asks for a pass over its queue on its thread.
 */
class ThreadLoop(private val requestPass: () -> Unit) {
    fun wake() {
        requestPass()
    }
}
