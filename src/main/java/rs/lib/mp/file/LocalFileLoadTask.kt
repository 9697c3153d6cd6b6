package rs.lib.mp.file

import i18n.Strings
import log.Log2
import rs.lib.mp.RsError
import java.io.File
import java.io.IOException

/**
 * Reads a whole file of the device (an absolute path) into memory; any IOException is reported
 * as file not found.
 */
internal class LocalFileLoadTask(private val path: String) : BinaryFileTask() {
    override fun doRun() {
        try {
            setData(File(path).readBytes())
        } catch (e: IOException) {
            Log2.i("File not found \"" + path + "\"")
            errorFinish(RsError("error", Strings.translate("Error"), "File not found \"" + path + "\""))
        }
    }
}
