package comments

/** Where a comments request stands: idle (DEFAULT), running, failed, or just succeeded. */
enum class LoadState {
    DEFAULT,
    PROGRESS,
    ERROR,
    SUCCESS,
}
