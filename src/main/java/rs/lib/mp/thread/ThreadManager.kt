package rs.lib.mp.thread

/**
 * The thread controllers of the running program: the calling thread's and the main thread's.
 */
object ThreadManager {
    /**
     * Fails on a thread that no controller owns.
     */
    @JvmStatic
    fun getController(): ThreadController {
        return checkNotNull(ThreadRegistry.current()) { "no thread controller for thread " + Thread.currentThread().name }
    }

    @JvmStatic
    fun mainThread(): ThreadController {
        return checkNotNull(ThreadRegistry.main) { "main thread controller not set" }
    }
}
