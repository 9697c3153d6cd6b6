package yo.alarm.lib

/**
 * Moves alarms between their states; debug turns on its extra log, and eventLogger receives its
 * analytics events.
 */
object AlarmStateManager {
    @JvmField
    var debug: Boolean = false

    @JvmField
    var eventLogger: EventLogger? = null

    fun interface EventLogger {
        fun logEvent(category: String, action: String, label: String)
    }
}
