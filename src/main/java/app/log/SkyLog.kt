/*
 * Formats log text and sends it to one of two sinks, with a shared `enabled` switch that silences
 * `info`, `warn` and `debug` but not `logException`. `info` writes to `Log2` and `warn` writes to
 * `Logger`, both under the fixed name "SkyEraser". `debug` builds its own prefixed text and passes
 * it on to `info`.
 */
package app.log

import log.Log2
import core.Logger
import java.util.Locale

object SkyLog {
    @JvmField
    var enabled = true

    @JvmStatic
    fun info(
        tag: String?,
        message: String,
        vararg args: Any?
    ) {
        if (!enabled) return
        // With no args the message is used as is, so a literal % needs no escaping. With args,
        // Locale.US fixes number formatting, so "%.1f" with 2.5 gives "2.5".
        val formattedMessage = if (args.isNotEmpty())
            message.format(Locale.US, *args) else message
        val finalMessage = "[%s]: %s".format(tag, formattedMessage)
        Log2.log("SkyEraser", finalMessage)
    }

    @JvmStatic
    fun warn(
        tag: String?,
        message: String,
        vararg args: Any?
    ) {
        if (!enabled) return
        val formattedMessage = if (args.isNotEmpty())
            message.format(Locale.US, *args) else message
        val finalMessage = "[%s]: %s".format(tag, formattedMessage)
        Logger.log("SkyEraser", finalMessage)
    }

    @JvmStatic
    fun logException(error: Throwable?) {
        Logger.logError(error)
    }

    @JvmStatic
    fun debug(
        tag: String?,
        message: String,
        vararg args: Any?
    ) {
        if (!enabled) return
        val formattedMessage = if (args.isNotEmpty())
            message.format(Locale.US, *args) else message
        // The text is wrapped twice: debug("Net", "up") logs "[SkyEraser]: [Net]: up".
        info(
            "SkyEraser", "[%s]: %s".format(
                tag,
                formattedMessage
            )
        )
    }

    @JvmStatic
    fun d(tag: String?, message: String) = debug(tag, message)

    @JvmStatic
    fun log(tag: String?, message: String) = info(tag, message)
}
