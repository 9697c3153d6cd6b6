package rs.lib.mp.file

import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import core.AppContext
import rs.lib.mp.RsError
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Reads a text file out of a folder that is given as a content url (a document tree the user
 * picked, or a landscape file in it or behind any other content url) or as a file entry whose path may still carry its "file://" or "document://" scheme;
 * an entry that is a file is a landscape file (.yla), a zip of such a folder.
 */
object UriFileIo {
    /**
     * The text that was read, in [path], or the error.
     */
    class Result(val path: String?, val error: RsError?)

    @JvmStatic
    fun readFromUri(url: String, fileName: String): Result {
        val context = AppContext.getContext()
        val uri = Uri.parse(url)
        // a folder is a granted tree's root ("tree/<id>"); a document in it, or behind any other
        // url, is a landscape file
        val isFolder = DocumentsContract.isTreeUri(uri) && uri.pathSegments.size == 2
        val dir = if (isFolder) DocumentFile.fromTreeUri(context, uri) else null
        if (dir == null) {
            return try {
                readFromZipStream(context.contentResolver.openInputStream(uri), fileName)
            } catch (e: IOException) {
                Result(null, RsError(e, "url=$url"))
            }
        }
        val file = dir.findFile(fileName) ?: return Result(null, RsError("error", "File not found: $fileName"))
        return try {
            val text = context.contentResolver.openInputStream(file.uri)?.use { FileIo.readText(it) }
            if (text == null) Result(null, RsError("error", "Can't open $fileName")) else Result(text, null)
        } catch (e: IOException) {
            Result(null, RsError(e, "url=$url"))
        }
    }

    @JvmStatic
    fun readFromEntry(dir: FileEntry, fileName: String): Result {
        var path = dir.path
        if (path.startsWith("file:") || path.startsWith("document:")) path = path.substringAfter(':')
        if (File(path).isFile) return readFromZip(File(path), fileName)
        val file = File(path, fileName)
        if (!file.exists()) return Result(null, RsError("error", "File not found: ${file.path}"))
        return try {
            Result(file.readText(), null)
        } catch (e: IOException) {
            Result(null, RsError(e, "path=${file.path}"))
        }
    }

    private fun readFromZip(zip: File, fileName: String): Result {
        return try {
            ZipFile(zip).use { z ->
                val entry = z.getEntry(fileName) ?: return Result(null, RsError("error", "File not found: $fileName in ${zip.path}"))
                Result(z.getInputStream(entry).use { FileIo.readText(it) }, null)
            }
        } catch (e: IOException) {
            Result(null, RsError(e, "path=${zip.path}"))
        }
    }

    /** The text of the zip's entry [fileName]; the stream is closed. */
    @JvmStatic
    fun readFromZipStream(input: InputStream?, fileName: String): Result {
        input ?: return Result(null, RsError("error", "Can't open the file"))
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: return Result(null, RsError("error", "File not found: $fileName"))
                if (entry.name == fileName) return Result(FileIo.readText(zip), null)
            }
        }
    }
}
