package debugtools

import android.app.Application
import android.os.StrictMode

/**
 * Tools of debug builds: StrictMode reports slow disk and network work and leaked resources to
 * the log.
 */
object DebugTools {
    @JvmStatic
    fun install(application: Application) {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build())
    }
}
