package documents

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * A folder or file of a storage tree that the user granted (a document uri), read through
 * DocumentFile.
 */
class StorageDocument(val file: DocumentFile) {
    fun uri(): Uri = file.uri

    fun name(): String? = file.name

    fun isDirectory(): Boolean = file.isDirectory

    /** The child folder of that name, null when there is none. */
    fun findDir(name: String): StorageDocument? {
        val child = file.findFile(name) ?: return null
        return if (child.isDirectory) StorageDocument(child) else null
    }

    /** Creates a child folder; null when the provider refuses. */
    fun createDir(name: String): StorageDocument? = file.createDirectory(name)?.let { StorageDocument(it) }

    fun isFile(): Boolean = file.isFile

    /** The children of this folder; empty for a file or when the provider can't list it. */
    fun listFiles(): List<StorageDocument> = file.listFiles().map { StorageDocument(it) }

    /** The child (file or folder) of that name, null when there is none. */
    fun findFile(name: String): StorageDocument? = file.findFile(name)?.let { StorageDocument(it) }

    /** Creates a child file of that mime type; null when the provider refuses. */
    fun createFile(mimeType: String, name: String): StorageDocument? =
        file.createFile(mimeType, name)?.let { StorageDocument(it) }

    fun delete(): Boolean = file.delete()

    companion object {
        /** The root of a tree uri, null when it can't be opened. */
        @JvmStatic
        fun fromTree(context: Context, treeUri: Uri): StorageDocument? {
            val file = DocumentFile.fromTreeUri(context, treeUri) ?: return null
            return StorageDocument(file)
        }
    }
}
