package app.storagesetup

/**
 * Storage used when the primary one is not available; StorageState holds the one in use.
 */
interface ServiceConfig

open class FallbackServiceConfig : ServiceConfig
