package base

/**
 * The last error text the program noted, quoted in reports of broken state.
 */
object ErrorLog {
    @JvmStatic
    var lastError: String? = null
}
