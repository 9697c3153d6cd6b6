package storage

import android.content.Context
import app.storagesetup.StorageFactory
import java.io.File

/**
 * The app's primary storage: its folder on the shared (external) storage, or its private files
 * folder when no external storage is mounted.
 */
class PrimaryStore(private val context: Context) : StorageFactory {
    val dir: File
        get() = context.getExternalFilesDir(null) ?: context.filesDir
}
