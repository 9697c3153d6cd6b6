package setup

import core.Clock
import yo.lib.mp.model.YoModel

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
     * Throws unless the model has loaded (options, locations, landscapes): code that reads the
     * model's repositories runs only after YoModel's load task succeeded.
     */
    @JvmStatic
    fun ensureInitialized() {
        check(YoModel.loadTask.isSuccess) { "model not initialized" }
    }

    /**
     * A copy of the server parameters in their order; a key put with a null value stays a key
     * without a value. Later changes to the given map do not reach the copy.
     */
    @JvmStatic
    fun convertParams(params: Map<String, String?>): Map<String, String?> = LinkedHashMap(params)
}
