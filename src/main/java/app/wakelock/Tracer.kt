package app.wakelock

import core.Logger

/**
 * The log of the screen's wake-up path (alarm start, wake lock): a message formatted with its
 * arguments, as String.format does.
 */
object Tracer {
    private const val TAG = "Tracer"

    @JvmStatic
    fun trace(message: String, vararg args: Any?) {
        Logger.i(TAG, message, *args)
    }
}
