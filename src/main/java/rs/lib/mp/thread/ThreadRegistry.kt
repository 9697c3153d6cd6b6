package rs.lib.mp.thread

import java.util.concurrent.ConcurrentHashMap

/**
 * Which thread controller owns which thread, and which one is the main (UI) thread's.
 */
object ThreadRegistry {
    private val controllers = ConcurrentHashMap<Thread, ThreadController>()

    @Volatile
    internal var main: ThreadController? = null
        private set

    @JvmStatic
    fun register(controller: ThreadController, thread: Thread) {
        controllers[thread] = controller
    }

    @JvmStatic
    fun setMainController(controller: ThreadController) {
        main = controller
    }

    /**
     * The controller of the calling thread, or null on an unmanaged thread.
     */
    @JvmStatic
    fun current(): ThreadController? = controllers[Thread.currentThread()]
}
