package content

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream

object ContentStreams {
    /** The content of [uri] through the content resolver, null when it can't be opened. */
    @JvmStatic
    fun openStream(context: Context, uri: Uri): InputStream? =
        try {
            context.contentResolver.openInputStream(uri)
        } catch (e: FileNotFoundException) {
            null
        } catch (e: SecurityException) {
            null
        }
}
