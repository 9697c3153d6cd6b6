package content

import android.os.Build

/**
 * Landscapes kept behind content URIs (ids starting with "content"), opened through the
 * platform's document tree access.
 */
object ContentLandscapes {
    /** The document tree access that content landscapes rest on came with API 21. */
    @JvmStatic
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= 21
}
