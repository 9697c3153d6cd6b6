package loading

/**
 * Where a load stands: not started, running, done, or failed.
 */
enum class LoadStatus {
    DEFAULT,
    PROGRESS,
    SUCCESS,
    ERROR
}
