package rs.lib.mp.file

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import core.AppContext
import rs.lib.mp.RsError
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Reads a text file out of a folder that is given as a content url (a document tree the user
 * picked) or as a file entry whose path may still carry its "file://" or "document://" scheme;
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
        val dir = DocumentFile.fromTreeUri(context, Uri.parse(url))
            ?: return Result(null, RsError("error", "Folder not found: $url"))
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
}
