package rs.lib.mp.file

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Stream and file helpers. The streams passed in are neither closed nor rewound.
 */
object FileIo {
    @JvmStatic
    fun isFilePath(path: String): Boolean = path.startsWith("file://") || path.startsWith(File.separator)

    @JvmStatic
    fun readBytes(input: InputStream): ByteArray = input.readBytes()

    @JvmStatic
    fun readText(input: InputStream): String = input.readBytes().toString(Charsets.UTF_8)

    @JvmStatic
    fun readText(file: File): String = file.readText()

    @JvmStatic
    fun copy(input: InputStream, output: OutputStream) {
        input.copyTo(output)
        output.flush()
    }

    /**
     * Writes the stream to dir/name; false when the file can't be written.
     */
    @JvmStatic
    fun saveToFile(input: InputStream, dir: File, name: String): Boolean {
        return try {
            dir.mkdirs()
            FileOutputStream(File(dir, name)).use { copy(input, it) }
            true
        } catch (e: IOException) {
            false
        }
    }

    @JvmStatic
    fun saveStream(input: InputStream, dir: File, name: String): Boolean = saveToFile(input, dir, name)
}
