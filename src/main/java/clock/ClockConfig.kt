package clock

/**
 * What the alarm clock needs from the host app: the activity that its notifications open.
 */
object ClockConfig {
    @JvmStatic
    var mainActivityClass: Class<*>? = null
}
