package provider

import android.content.Context
import android.net.Uri
import content.ContentStreams
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

/** Opens a fresh stream on the same data each time it is asked. */
interface StreamProvider {
    fun openStream(): InputStream?
}

class FileStreamProvider(private val file: File) : StreamProvider {
    override fun openStream(): InputStream? = if (file.exists()) FileInputStream(file) else null
}

/** The entry [entryName] of the zip archive at [uri]; null when the archive has no such entry. */
class UriStreamProvider(private val context: Context, private val uri: Uri, private val entryName: String) : StreamProvider {
    override fun openStream(): InputStream? {
        val stream = ContentStreams.openStream(context, uri) ?: return null
        val zip = ZipInputStream(stream)
        try {
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.name == entryName) return zip
            }
        } catch (e: Throwable) {
            zip.close()
            throw e
        }
        zip.close()
        return null
    }
}
