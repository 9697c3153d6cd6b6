package platform

import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager

/**
 * What the engine asks of the platform it runs on: the main thread and the clock.
 */
object Platform {
    @JvmStatic
    val threadController: ThreadController
        get() = ThreadManager.mainThread()

    @JvmStatic
    val timeMs: Long
        get() = System.currentTimeMillis()
}
