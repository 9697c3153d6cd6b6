package yo.alarm.lib

/**
 * The alarm clock's service; debug turns on its extra log.
 */
object AlarmService {
    @JvmField
    var debug: Boolean = false
}
