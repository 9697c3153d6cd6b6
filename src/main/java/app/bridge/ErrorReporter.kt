/*
 * Sends errors and key-value context to a reporter installed through setReporter, and writes every
 * error to core.Logger first. The reporter's type is app.bridge.Logger, spelled in full because
 * the short name Logger here means the imported core.Logger. The many differently named entry
 * points all lead into report or setExtra, so changing those two changes every caller. Debug
 * repeats the same calls but lets them through only while BuildFlags.debug is true.
 */
package app.bridge

import core.Logger

/**
 * Hands errors and their key-value context to the crash reporter that setReporter installs, and
 * logs each error. Debug does the same in debug builds only.
 */
class ErrorReporter {
    companion object {
        /**
         * Null until setReporter runs; while null, errors are still logged locally but context
         * values are dropped.
         */
        private var reporter: app.bridge.Logger? = null

        @JvmStatic
        fun setReporter(reporter: app.bridge.Logger?) {
            this.reporter = reporter
        }

        @JvmStatic
        fun report(e: Throwable) {
            // Logged before the reporter is asked, so the error is kept locally even when no
            // reporter is installed.
            Logger.logException(e)
            reporter?.logError(e)
        }

        @JvmStatic
        fun report(message: String, details: String?) = report(IllegalStateException("$message, $details"))

        @JvmStatic
        fun reportException(e: Throwable) = report(e)

        @JvmStatic
        fun reportError(e: Throwable) = report(e)

        @JvmStatic
        fun submit(e: Throwable) = report(e)

        /**
         * Goes through Debug, so outside debug builds the error is neither logged nor reported.
         */
        @JvmStatic
        fun debug(e: Throwable) = Debug.report(e)

        @JvmStatic
        fun setExtra(key: String, value: Any?) {
            val r = reporter ?: return
            // Picks the reporter call by the value's runtime type; any other type, such as a
            // Double 2.5, goes to logString as "2.5", and a null value stays null.
            when (value) {
                is Boolean -> r.logBoolean(key, value)
                is Int -> r.logInt(key, value)
                is Long -> r.logLong(key, value)
                is Float -> r.logFloat(key, value)
                else -> r.logString(key, value?.toString())
            }
        }

        @JvmStatic
        fun setString(key: String, value: String?) = setExtra(key, value)

        @JvmStatic
        fun putString(key: String, value: String?) = setExtra(key, value)

        @JvmStatic
        fun setBoolean(key: String, value: Boolean) = setExtra(key, value)

        @JvmStatic
        fun setInt(key: String, value: Int) = setExtra(key, value)

        @JvmStatic
        fun putInt(key: String, value: Int) = setExtra(key, value)

        @JvmStatic
        fun logInt(key: String, value: Int) = setExtra(key, value)

        @JvmStatic
        fun setFloat(key: String, value: Float) = setExtra(key, value)

        @JvmStatic
        fun putFloat(key: String, value: Float) = setExtra(key, value)

        @JvmStatic
        fun put(key: String, value: Any?) = setExtra(key, value)

        @JvmStatic
        fun putValue(key: String, value: Any?) = setExtra(key, value)

        @JvmStatic
        fun setValue(key: String, value: Any?) = setExtra(key, value)

        @JvmStatic
        fun setParam(key: String, value: Any?) = setExtra(key, value)

        @JvmStatic
        fun setCustomKey(key: String, value: Any?) = setExtra(key, value)
    }

    object Debug {
        @JvmStatic
        fun report(e: Throwable) {
            // The flag is read on every call, so turning debug on or off later takes effect at
            // once.
            if (BuildFlags.debug) {
                ErrorReporter.report(e)
            }
        }

        @JvmStatic
        fun reportException(e: Throwable) = report(e)

        @JvmStatic
        fun reportError(e: Throwable) = report(e)

        @JvmStatic
        fun logException(e: Throwable) = report(e)

        @JvmStatic
        fun setExtra(key: String, value: Any?) {
            // Same gate as report: without debug the value never reaches the reporter.
            if (BuildFlags.debug) {
                ErrorReporter.setExtra(key, value)
            }
        }

        @JvmStatic
        fun putString(key: String, value: String?) = setExtra(key, value)

        @JvmStatic
        fun putBoolean(key: String, value: Boolean) = setExtra(key, value)

        @JvmStatic
        fun putExtra(key: String, value: Any?) = setExtra(key, value)

        @JvmStatic
        fun put(key: String, value: Any?) = setExtra(key, value)

        @JvmStatic
        fun setText(key: String, value: String?) = setExtra(key, value)

        @JvmStatic
        fun setParam(key: String, value: Any?) = setExtra(key, value)

        @JvmStatic
        fun setCustomKey(key: String, value: Any?) = setExtra(key, value)

        @JvmStatic
        fun setDebugValue(key: String, value: Any?) = setExtra(key, value)

        @JvmStatic
        fun log(key: String, value: Any?) = setExtra(key, value)

        @JvmStatic
        fun addParam(key: String, value: Any?) = setExtra(key, value)

        /**
         * Ends in the reporter's logBoolean because setExtra matches the Boolean type.
         */
        @JvmStatic
        fun logFlag(key: String, value: Boolean) = setExtra(key, value)

        @JvmStatic
        fun setString(key: String, value: String?) = setExtra(key, value)

        @JvmStatic
        fun setInt(key: String, value: Int) = setExtra(key, value)
    }
}
