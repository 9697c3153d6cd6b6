/*
 * Passes log lines straight to android.util.Log at debug, info, warn and error levels; only info
 * uses the fixed TAG, the others take the caller's tag.
 */
package base

import android.util.Log

/**
 * Writes log lines to the platform log (logcat).
 */
object PlatformLog {
    const val TAG = "app"

    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun info(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun error(tag: String, message: String, t: Throwable? = null) {
        Log.e(tag, message, t)
    }
}
