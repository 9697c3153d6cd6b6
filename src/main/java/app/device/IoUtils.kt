package app.device

import java.io.Closeable
import java.io.IOException

object IoUtils {
    /** Closes [closeable] if there is one, ignoring a failure to close. */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
        }
    }
}
