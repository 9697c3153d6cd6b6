package system

/**
 * With useWorkers, periodic checks run as WorkManager work instead of timers in the app's process.
 */
object SystemFlags {
    @JvmField
    var useWorkers: Boolean = true
}
