package app.storagesetup

import access.PermissionType

/**
 * Storage used when the primary one is not available; StorageState holds the one in use.
 */
interface ServiceConfig {
    /** This store keeps landscapes that may be moved once [type] is permitted. */
    fun forPermission(type: PermissionType): Boolean = true
}

open class FallbackServiceConfig : ServiceConfig
