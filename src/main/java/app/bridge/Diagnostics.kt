package app.bridge

/**
 * Turns on the extra diagnostics of beta builds.
 */
object Diagnostics {
    @JvmField
    var enabled: Boolean = false
}
