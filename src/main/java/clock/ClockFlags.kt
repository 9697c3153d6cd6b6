package clock

/**
 * Turns the alarm clock on or off for the whole app.
 */
object ClockFlags {
    @JvmField
    var enabled: Boolean = false
}
