package rs.lib.mp.file

import rs.lib.mp.RsError
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

object FileUnzipper {
    /**
     * Writes each file entry of zipFile into dir under the name that outName gives for the
     * entry's name; outName returns null to stop. Returns an error when stopped or when reading
     * or writing fails, else null.
     */
    fun unzip(zipFile: FileEntry, dir: FileEntry, outName: (String) -> String?): RsError? {
        try {
            ZipInputStream(zipFile.file.inputStream().buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (entry.isDirectory) continue
                    val name = outName(entry.name)
                        ?: return RsError("error", "Unzip stopped").also { it.details = "entry=${entry.name}" }
                    val outFile = File(dir.file, name)
                    outFile.parentFile?.mkdirs()
                    outFile.outputStream().use { zip.copyTo(it) }
                }
            }
        } catch (e: IOException) {
            return RsError("error", "Unzip error", cause = e).also { it.details = "file=$zipFile, ${e.message}" }
        }
        return null
    }
}
