package app.device

import java.io.Closeable
import java.io.IOException

/**
 * Closing streams: closeQuietly swallows the IOException, close lets it through.
 */
object StreamUtils {
    @JvmStatic
    fun closeQuietly(c: Closeable?) {
        try {
            c?.close()
        } catch (e: IOException) {
            // nothing to do, the stream is finished with
        }
    }

    @JvmStatic
    fun close(c: Closeable?) {
        c?.close()
    }
}
