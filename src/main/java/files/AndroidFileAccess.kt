package files

import android.content.Context
import android.net.Uri
import java.io.InputStream

/** Reads the documents behind content uris through the context's content resolver. */
class AndroidFileAccess(private val context: Context) {
    fun openInputStream(uri: Uri): InputStream? = context.contentResolver.openInputStream(uri)
}
