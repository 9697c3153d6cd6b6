/*
 * Sends messages to PlatformLog at info, debug, warn or error level, all gated by enabled; debug
 * also needs debugEnabled. The tagged and formatted variants all end in log, debug, warn, error or
 * logException, joined as "tag: message". Only log dispatches logSignal, so its listeners hear
 * info-level messages but not debug, warning or error ones. Exceptions go to the error level, with
 * their stack trace only while stackTraceEnabled is set.
 */
package core

import base.PlatformLog
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import text.TextFormat

/**
 * The app's log: messages go to the platform log while enabled; debug messages also need
 * debugEnabled. Patterns with arguments are filled by TextFormat.
 */
object Logger {
    @JvmField
    var enabled = true

    @JvmField
    var debugEnabled = false

    @JvmField
    var timingEnabled = false

    @JvmField
    var traceEnabled = false

    /** Exceptions are logged with their stack trace while this is set, else with their text only. */
    @JvmField
    var stackTraceEnabled = true

    /**
     * Debug: while set, the GL view's pause waits until its renderer reports that it has stopped.
     */
    @JvmField
    var isPauseBlocked = false

    private fun text(message: String, args: Array<out Any?>): String {
        // With no arguments the message is used as it stands, and TextFormat never reads its
        // pattern characters.
        return if (args.isEmpty()) message else TextFormat.format(message, *args)
    }

    /** Dispatched with each message that log writes. */
    @JvmStatic
    val logSignal = Signal<Event>()

    @JvmStatic
    fun log(message: String) {
        // While disabled, neither the platform log nor logSignal sees the message.
        if (enabled) {
            PlatformLog.info(message)
            logSignal.dispatch(Event(message))
        }
    }

    /**
     * For example, log("Net", "done") writes "Net: done".
     */
    @JvmStatic
    fun log(tag: String, message: String, vararg args: Any?) = log(tag + ": " + text(message, args))

    @JvmStatic
    fun info(message: String) = log(message)

    @JvmStatic
    fun info(tag: String, message: String, vararg args: Any?) = log(tag + ": " + text(message, args))

    @JvmStatic
    fun i(tag: String, message: String, vararg args: Any?) = log(tag + ": " + text(message, args))

    @JvmStatic
    fun infoFormat(tag: String, pattern: String, vararg args: Any?) = log(tag + ": " + text(pattern, args))

    @JvmStatic
    fun infof(tag: String, pattern: String, vararg args: Any?) = log(tag + ": " + text(pattern, args))

    @JvmStatic
    fun infoFormatted(tag: String, pattern: String, vararg args: Any?) = log(tag + ": " + text(pattern, args))

    @JvmStatic
    fun formatInfo(tag: String, pattern: String, vararg args: Any?) = log(tag + ": " + text(pattern, args))

    @JvmStatic
    fun logFormat(tag: String, pattern: String, vararg args: Any?) = log(tag + ": " + text(pattern, args))

    @JvmStatic
    fun logFormatted(tag: String, pattern: String, vararg args: Any?) = log(tag + ": " + text(pattern, args))

    @JvmStatic
    fun logWithTag(tag: String, message: String) = log("$tag: $message")

    @JvmStatic
    fun logTagged(tag: String, message: String) = log("$tag: $message")

    @JvmStatic
    fun debug(message: String) {
        if (enabled && debugEnabled) {
            // Uses the default tag, while log puts no tag of its own on the message.
            PlatformLog.debug(PlatformLog.TAG, message)
        }
    }

    @JvmStatic
    fun debug(tag: String, message: String, vararg args: Any?) {
        if (enabled && debugEnabled) {
            // Formatting runs only while debug output is on.
            PlatformLog.debug(tag, text(message, args))
        }
    }

    @JvmStatic
    fun d(tag: String, message: String, vararg args: Any?) = debug(tag, message, *args)

    @JvmStatic
    fun debugFormat(tag: String, pattern: String, vararg args: Any?) = debug(tag, pattern, *args)

    /**
     * The default tag stands in for a missing one.
     */
    @JvmStatic
    fun warn(message: String) = warn(PlatformLog.TAG, message)

    @JvmStatic
    fun warn(tag: String, message: String) {
        if (enabled) {
            PlatformLog.warn(tag, message)
        }
    }

    @JvmStatic
    fun warning(message: String) = warn(PlatformLog.TAG, message)

    @JvmStatic
    fun warning(tag: String, message: String) = warn(tag, message)

    @JvmStatic
    fun error(message: String) {
        if (enabled) {
            PlatformLog.error(PlatformLog.TAG, message)
        }
    }

    @JvmStatic
    fun error(tag: String, message: String) {
        if (enabled) {
            PlatformLog.error(tag, message)
        }
    }

    /**
     * The message is the throwable's toString(), such as its class name followed by its message.
     */
    @JvmStatic
    fun error(t: Throwable) = logException(t.toString(), t)

    /**
     * A null throwable gives the message "null" and no stack trace.
     */
    @JvmStatic
    fun logError(t: Throwable?) = logException(t.toString(), t)

    @JvmStatic
    fun exception(t: Throwable) = logException(t.toString(), t)

    @JvmStatic
    fun logException(t: Throwable) = logException(t.toString(), t)

    @JvmStatic
    fun logException(message: String, t: Throwable?) {
        if (enabled) {
            // While stack traces are off, null is passed as the throwable, so only the message
            // text is written.
            PlatformLog.error(PlatformLog.TAG, message, if (stackTraceEnabled) t else null)
        }
    }
}
