package rs.lib.mp.file

import android.os.Environment
import core.AppContext

/**
 * The roots of the device's file system that the app writes to: the shared storage root, the
 * app's private files folder and its folder on external storage (null when there is none).
 */
object PlatformFileSystem {
    @JvmStatic
    val storageRoot: String
        get() = Environment.getExternalStorageDirectory().path

    @JvmStatic
    val appRoot: String
        get() = AppContext.getContext().filesDir.path

    @JvmStatic
    val externalRoot: String?
        get() = AppContext.getContext().getExternalFilesDir(null)?.path
}
