package thread

import core.Clock

/**
 * Checks that code runs on the thread it was written for.
 */
object Dispatchers {
    @JvmStatic
    fun checkIsMainThread() {
        Clock.mainThread().checkThread()
    }

    @JvmStatic
    fun checkIsBackgroundThread() {
        check(!Clock.mainThread().isCurrentThread) { "expected a background thread" }
    }
}
