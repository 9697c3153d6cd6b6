package storage

/**
 * Asks for storage access when the landscapes need it; [onProgress] tells when the request is under
 * way and [onGranted] runs once access is there. Since Android 10 the app keeps landscapes in its
 * own storage, which needs no permission, so a request is granted at once.
 */
class StoragePermissionRequester {
    @JvmField
    var onGranted: (() -> Any?)? = null

    @JvmField
    var onProgress: ((Boolean) -> Any?)? = null

    fun request() {
        onProgress?.invoke(true)
        onProgress?.invoke(false)
        onGranted?.invoke()
    }

    fun clear() {
        onGranted = null
        onProgress = null
    }
}
