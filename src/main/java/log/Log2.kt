/*
 * Gates every log call on the debugEnabled switch and forwards the surviving messages to
 * PlatformLog. The short and alternate names (i, d, w, e, log, warning, logError and so on) only
 * delegate to a few core methods. Those core methods are debug, verbose, both info forms, warn and
 * both error forms. Messages are run through TextFormat only when arguments are passed. The
 * stack-trace helpers and the error-report extra in setKeyValue do not depend on the switch.
 */
package log

import base.PlatformLog
import text.TextFormat

object Log2 {
    @JvmField
    var verboseEnabled = false

    @JvmField
    var debugEnabled = false

    @JvmStatic
    fun debug(tag: String, message: String, vararg args: Any?) {
        if (!debugEnabled) {
            return
        }

        // With no args the message is passed unformatted, so a message that contains format
        // markers but has no args is logged as written.
        PlatformLog.debug(tag, if (args.isEmpty()) message else TextFormat.format(message, *args))
    }

    @JvmStatic
    fun verbose(tag: String, message: String, vararg args: Any?) {
        // Verbose output needs both flags: debugEnabled and verboseEnabled must be true.
        if (!debugEnabled) {
            return
        }

        if (!verboseEnabled) {
            return
        }
        PlatformLog.debug(tag, if (args.isEmpty()) message else TextFormat.format(message, *args))
    }

    fun info(tag: String, message: String, vararg args: Any?) {
        if (!debugEnabled) {
            return
        }

        // PlatformLog.info takes a single string here, so the tag is folded into the text. For
        // example, tag "Net" and message "up" are logged as "Net: up".
        PlatformLog.info(tag + ": " + if (args.isEmpty()) message else TextFormat.format(message, *args))
    }

    @JvmStatic
    fun info(message: String) {
        if (!debugEnabled) {
            return
        }
        PlatformLog.info(message)
    }

    @JvmStatic
    fun i(message: String) = info(message)

    @JvmStatic
    fun i(tag: String, message: String, vararg args: Any?) = info(tag, message, *args)

    @JvmStatic
    fun log(message: String) = info(message)

    @JvmStatic
    fun log(tag: String, message: String) = info(tag, message)

    @JvmStatic
    fun logTagged(tag: String, message: String) = info(tag, message)

    @JvmStatic
    fun logWithTag(tag: String, message: String) = info(tag, message)

    /**
     * Logs only when both condition and debugEnabled are true.
     */
    @JvmStatic
    fun logIf(condition: Boolean, message: String) {
        if (condition) {
            info(message)
        }
    }

    @JvmStatic
    fun debug(message: String) = debug(PlatformLog.TAG, message)

    @JvmStatic
    fun d(message: String) = debug(PlatformLog.TAG, message)

    @JvmStatic
    fun d(tag: String, message: String, vararg args: Any?) = debug(tag, message, *args)

    @JvmStatic
    fun warn(tag: String, message: String) {
        if (!debugEnabled) {
            return
        }
        PlatformLog.warn(tag, message)
    }

    @JvmStatic
    fun warn(message: String) = warn(PlatformLog.TAG, message)

    @JvmStatic
    fun warning(message: String) = warn(PlatformLog.TAG, message)

    @JvmStatic
    fun warning(tag: String, message: String) = warn(tag, message)

    @JvmStatic
    fun w(message: String) = warn(PlatformLog.TAG, message)

    @JvmStatic
    fun w(tag: String, message: String) = warn(tag, message)

    @JvmStatic
    fun error(message: String) {
        if (!debugEnabled) {
            return
        }
        PlatformLog.error(PlatformLog.TAG, message)
    }

    @JvmStatic
    fun error(t: Throwable) {
        if (!debugEnabled) {
            return
        }
        // The throwable's toString() becomes the message, and the throwable itself is passed on
        // with it.
        PlatformLog.error(PlatformLog.TAG, t.toString(), t)
    }

    @JvmStatic
    fun e(t: Throwable) = error(t)

    @JvmStatic
    fun logError(message: String) = error(message)

    @JvmStatic
    fun logError(t: Throwable) = error(t)

    @JvmStatic
    fun exception(t: Throwable) = error(t)

    @JvmStatic
    fun logException(t: Throwable) = error(t)

    /**
     * None of these stack-trace helpers check debugEnabled. They return the full trace text even
     * when logging is off.
     */
    @JvmStatic
    fun getStackTrace(t: Throwable): String = t.stackTraceToString()

    @JvmStatic
    fun stackTraceOf(t: Throwable): String = t.stackTraceToString()

    @JvmStatic
    fun stackTraceString(t: Throwable): String = t.stackTraceToString()

    @JvmStatic
    fun formatException(t: Throwable): String = t.stackTraceToString()

    /**
     * Logs the pair and keeps it as an extra of the next error report.
     */
    @JvmStatic
    fun setKeyValue(key: String, value: String) {
        info("$key=$value")
        // This call runs even when debugEnabled is false. In that case only the log line above is
        // skipped.
        app.bridge.ErrorReporter.setExtra(key, value)
    }
}
