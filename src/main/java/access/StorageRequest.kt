package access

/** Why storage access is asked for. */
enum class StorageRequest {
    SAVE_LANDSCAPE
}
