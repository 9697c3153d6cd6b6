package storage

import access.PermissionType
import platform.Permissions

/**
 * Access to the user-chosen storage folder (a document tree uri kept in the options).
 */
abstract class StorageAccess {
    /** Whether the app holds the runtime permission of that kind. */
    fun isGranted(type: PermissionType): Boolean = Permissions.getStatus(type) == Permissions.Status.GRANTED

    /**
     * The folder is set and the app still holds its permission.
     */
    abstract fun isAccessible(): Boolean

    /** The user gave access to the storage folder. */
    fun isPermitted(): Boolean = isAccessible()

    /**
     * Accessible, with the app's folders in place.
     */
    abstract fun isAvailable(): Boolean

    abstract fun getStorageFolder(): String?

    abstract fun isPrimaryStorage(): Boolean

    abstract fun initializeWithUri(uri: String)

    abstract fun forgetCurrentStorageFolder()
}
