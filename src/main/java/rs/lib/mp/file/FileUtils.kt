package rs.lib.mp.file

import java.io.File

/**
 * File helpers over java.io.File and FileEntry.
 */
object FileUtils {
    /**
     * Deletes the file, or the directory with everything in it; true when nothing is left.
     */
    @JvmStatic
    fun delete(file: File): Boolean = file.deleteRecursively()

    @JvmStatic
    fun deleteRecursive(dir: File): Boolean = delete(dir)

    /** The entry named [name] inside [dir]; it need not exist. */
    @JvmStatic
    fun resolve(dir: FileEntry, name: String): FileEntry = FileEntry(File(dir.file, name))

    /**
     * A versioned file's name without its extension: "sky_3_2.bin" gives "sky_3_2", the name of
     * the version that wrote it.
     */
    @JvmStatic
    fun getVersion(fileName: String): String = fileName.substringBeforeLast('.')
}
