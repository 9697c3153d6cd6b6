/*
 * Holds the storage on/off switch, which depends on AppSettings.isStorageSupported, along with
 * replaceable storage factories and a lateinit storageAccess that must be set before use.
 */
package app.services

import settings.AppSettings
import storage.StorageAccess
import app.storagesetup.FallbackServiceConfig
import app.storagesetup.PrimaryStorageFactory
import app.storagesetup.ServiceConfig
import app.storagesetup.StorageFactory

object StorageState {
    private var enabled = false

    // Only reported as enabled while storage is supported; enabling it otherwise fails.
    @JvmStatic
    var isEnabled: Boolean
        get() {
            if (!AppSettings.isStorageSupported()) return false
            return enabled
        }
        set(value) {
            // Disabling always succeeds; enabling throws IllegalStateException when storage is
            // unsupported.
            check(!value || AppSettings.isStorageSupported())
            enabled = value
        }

    @JvmField
    var primaryStore: StorageFactory = PrimaryStorageFactory()
    @JvmField
    var fallbackStore: ServiceConfig = FallbackServiceConfig()
    lateinit var storageAccess: StorageAccess
}
