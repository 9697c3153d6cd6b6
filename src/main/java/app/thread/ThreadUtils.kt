package app.thread

object ThreadUtils {
    /** Holds the calling thread for [ms]; an interrupt ends the pause early. */
    @JvmStatic
    fun pause(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }
}
