package rs.lib.mp.file

import core.AppContext
import i18n.Strings
import log.Log2
import rs.lib.mp.RsError
import java.io.IOException

/**
 * Reads one of the app's raw resources (res/raw) into memory. The path is written as
 * "raw:NAME.EXT"; a raw resource's name can't hold a dot, so the file "NAME.EXT" is the resource
 * NAME_EXT (e.g. "raw:xhdpi_ui.bin" is R.raw.xhdpi_ui_bin). A missing resource is reported as file
 * not found, as for assets.
 */
internal class RawResourceFileTask(private val path: String) : BinaryFileTask() {

    override fun doRun() {
        val context = AppContext.getContext()
        val name = path.removePrefix(SCHEME).replace('.', '_')
        val id = context.resources.getIdentifier(name, "raw", context.packageName)
        try {
            if (id == 0) throw IOException("no raw resource $name")
            context.resources.openRawResource(id).use { setData(it.readBytes()) }
        } catch (e: IOException) {
            Log2.i("File not found \"" + path + "\"")
            errorFinish(RsError("error", Strings.translate("Error"), "File not found \"" + path + "\""))
        }
    }

    companion object {
        /** The prefix of a path that names a raw resource rather than an asset. */
        const val SCHEME = "raw:"
    }
}
