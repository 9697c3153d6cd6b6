/*
 * Reads a bundled asset into the task's byte data in one read, and use closes the stream. Any
 * IOException, a missing asset included, is logged and ends the task with a translated error that
 * names the path.
 */
package rs.lib.mp.file

import core.AppContext
import log.Log2
import java.io.IOException
import i18n.Strings
import rs.lib.mp.RsError

internal class AssetFileLoadTask(private val path: String) : BinaryFileTask() {


    override fun doRun() {
        try {
            val context = AppContext.getContext()
            val assetManager = context.assets
            assetManager.open(path).use { iS ->
                setData(iS.readBytes())
            }
        } catch (e: IOException) {
            Log2.i("File not found \"" + path + "\"")
            errorFinish(RsError("error", Strings.translate("Error"), "File not found \"" + path + "\""))
        }
    }
}
