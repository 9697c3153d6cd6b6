package core

/**
 * Short log calls of the engine code, written to the app's log (Logger).
 */
object Log {
    fun log(tag: String, message: String) = Logger.log(tag, message)

    fun i(message: String) = Logger.log(message)

    fun info(message: String) = Logger.log(message)

    fun debug(message: String) = Logger.debug(message)

    fun debug(tag: String, message: String) = Logger.debug(tag, message)

    fun w(message: String) = Logger.warn(message)

    fun warning(message: String) = Logger.warn(message)

    fun error(message: String) = Logger.error(message)

    fun logException(t: Throwable) = Logger.logException(t)
}

/**
 * A line in the app's log.
 */
fun log(message: String) = Logger.log(message)
