package files

import documents.StorageDocument

/**
 * Folder helpers for storage documents.
 */
object DirUtils {
    /** The child folder of that name, created when missing; null when it can't be had. */
    @JvmStatic
    fun getOrCreateDir(parent: StorageDocument, name: String): StorageDocument? {
        return parent.findDir(name) ?: parent.createDir(name)
    }
}
