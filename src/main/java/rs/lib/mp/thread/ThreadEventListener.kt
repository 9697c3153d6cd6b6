package rs.lib.mp.thread

/**
 * Thread guard of a controller, for code that receives events meant for that thread.
 */
class ThreadEventListener(private val controller: ThreadController) {
    fun ensureThread() {
        controller.checkThread()
    }
}
