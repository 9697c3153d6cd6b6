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
        // Debug output is dropped unless debugEnabled is set, and the message is not formatted at
        // all in that case.
        if (!debugEnabled) {
            return
        }

        // TextFormat runs only when arguments are given, so a message with no arguments is logged
        // as written.
        PlatformLog.debug(tag, if (args.isEmpty()) message else TextFormat.format(message, *args))
    }

    @JvmStatic
    fun verbose(tag: String, message: String, vararg args: Any?) {
        // Verbose output needs both flags; verboseEnabled alone prints nothing.
        if (!debugEnabled) {
            return
        }

        if (!verboseEnabled) {
            return
        }
        PlatformLog.debug(tag, if (args.isEmpty()) message else TextFormat.format(message, *args))
    }

    fun info(tag: String, message: String, vararg args: Any?) {
        // Info is gated by debugEnabled too, so with it off nothing is logged at any level.
        if (!debugEnabled) {
            return
        }

        PlatformLog.info(tag + ": " + if (args.isEmpty()) message else TextFormat.format(message, *args))
    }
}
