package setup

import core.Clock

/**
 * Set-up helpers for the model: its servers' parameters, and the check that the model is used on
 * its own (main) thread.
 */
object Initializer {
    /**
     * Throws when called off the main thread.
     */
    @JvmStatic
    fun checkThread() {
        Clock.getMainThread().checkThread()
    }

    /**
     * A copy of the server parameters in their order; a key put with a null value stays a key
     * without a value. Later changes to the given map do not reach the copy.
     */
    @JvmStatic
    fun convertParams(params: Map<String, String?>): Map<String, String?> = LinkedHashMap(params)
}
