package app.storagesetup

/**
 * Source of the app's primary storage; StorageState holds the one in use.
 */
interface StorageFactory

open class PrimaryStorageFactory : StorageFactory
