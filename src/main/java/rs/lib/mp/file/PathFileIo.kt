package rs.lib.mp.file

import core.AppContext
import java.io.File
import java.io.IOException

/**
 * Reads whole text files by path; an "assets://" path reads from the app's assets.
 */
object PathFileIo {
    /**
     * Null when the file is missing or can't be read.
     */
    @JvmStatic
    fun readText(path: String): String? {
        return try {
            if (path.startsWith("assets://")) {
                AppContext.getContext().assets.open(path.removePrefix("assets://")).use { FileIo.readText(it) }
            } else {
                val file = File(path)
                if (file.exists()) FileIo.readText(file) else null
            }
        } catch (e: IOException) {
            null
        }
    }
}
