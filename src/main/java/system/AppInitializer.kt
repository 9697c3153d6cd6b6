package system

import android.app.Application
import rs.lib.mp.file.Directories

/**
 * Startup work that needs the application, run once by AppHolder.initialize.
 */
object AppInitializer {
    @JvmStatic
    fun initialize(application: Application) {
        Directories.dir = application.filesDir.absolutePath
    }
}
