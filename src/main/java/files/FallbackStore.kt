package files

import android.content.Context
import app.storagesetup.ServiceConfig
import java.io.File

/**
 * Storage used when the primary one is not available: the app's private files folder, which
 * is always there.
 */
class FallbackStore(private val context: Context) : ServiceConfig {
    val dir: File
        get() = context.filesDir
}
