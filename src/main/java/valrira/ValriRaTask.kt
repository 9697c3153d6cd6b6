/*
 * Copies one landscape file given by a content URI into app storage, as a ValueTask whose value is
 * the URI of the new copy. performImport derives a base name, then writes through the storage
 * IMPORTED directory when StorageState.isEnabled, or otherwise saves a java.io.File under
 * FileLandscapeRepository's category directory. On success importedUri is set and compute returns
 * it. On failure importedUri stays null, and reportError posts errorFinish through
 * threadController. A URI with any other scheme is rejected with an error.
 */
package valrira

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import app.device.StreamUtils
import core.AppContext
import log.Log2
import app.landscape2.LandscapeStorage
import app.services.Services
import app.services.StorageState
import landscape.FileLandscapeRepository
import landscape.LandscapeMigrationHelper
import rs.lib.mp.RsError
import rs.lib.mp.file.FileIo
import rs.lib.mp.task.ValueTask
import thumbnail.ThumbnailKeys
import i18n.Strings
import java.io.File
import java.io.IOException
import java.io.InputStream

class ValriRaTask(sourceUriString: String) : ValueTask() {
    private val sourceUri: Uri = Uri.parse(sourceUriString)
    private var importedUri: String? = null

    private val appContext: Context get() = AppContext.AppAssets.context

    /**
     * A null error does nothing, so the success path can pass null. A non-null error reaches
     * errorFinish through a post to threadController, not by a direct call.
     */
    private fun reportError(error: RsError?) {
        if (error != null) {
            threadController.post { errorFinish(error) }
        }
    }
    private fun performImport() {
        val scheme = sourceUri.scheme
        Log2.i("ValriRaTask", "performImport: $sourceUri")
        if (ContentResolver.SCHEME_CONTENT == scheme) {

            var input: InputStream? = null
            try {
                input = checkNotNull(appContext.contentResolver.openInputStream(sourceUri))
                var nameToUse: String?
                val urlStr = sourceUri.toString()
                val fileName = ThumbnailKeys.parse(urlStr)
                // A name from ThumbnailKeys.parse is kept only when it ends in .yla, with every
                // ".yla" removed. A null, empty or other name gives "land_" plus the current
                // milliseconds.
                nameToUse = when {
                    fileName == null || fileName.name.isEmpty() -> "land_${System.currentTimeMillis()}"
                    fileName.name.endsWith(".yla") -> fileName.name.replace(".yla", "")
                    else -> "land_${System.currentTimeMillis()}"
                }

                if (StorageState.isEnabled) {
                    val dir = Services.landscapeStorage.findDir(LandscapeStorage.DirType.IMPORTED) ?: throw IOException("Unable to open imported directory")

                    var name = "$nameToUse.yla"
                    // On a clash the current milliseconds are appended, so "x.yla" becomes "x_"
                    // plus the milliseconds plus ".yla".
                    if (dir.findFile(name) != null) {
                        name = "${nameToUse}_${System.currentTimeMillis()}.yla"
                    }
                    val fileMy = dir.createFile("application/yowindow", name)
                    if (fileMy == null) {
                        val message = "Problem creating file $name in storage"
                        reportError(RsError("error", message))
                        return
                    }
                    // use closes the output stream even if the copy throws, while the input stream
                    // is closed in the finally block.
                    checkNotNull(appContext.contentResolver.openOutputStream(fileMy.uri(), "w")).use { out ->
                        FileIo.copy(input, out)
                    }
                    importedUri = fileMy.uri().toString()
                } else {
                    val landscapeDirEntry1 = FileLandscapeRepository.getCategoryFile(4)
                    var name = LandscapeMigrationHelper.uniqueFileName(nameToUse, landscapeDirEntry1)
                    val file = File(landscapeDirEntry1.path, name)
                    checkNotNull(file.parentFile).mkdirs()
                    val ok = FileIo.saveStream(input, checkNotNull(file.parentFile), file.name)
                    Log2.i("ValriRaTask", "performImport: ok=$ok, path=${file.absolutePath}")
                    if (!ok) {
                        val message = "Problem saving file path=${sourceUri.path}"
                        reportError(RsError("error", message))
                        return
                    }
                    importedUri = "file://${file.absolutePath}"
                }
            } catch (e: IOException) {
                e.printStackTrace()
                reportError(RsError("error", Strings.getString("Error"), e.message))
                return
            } catch (e: SecurityException) {
                e.printStackTrace()
                val message = "Permission denied\nurl=$sourceUri"
                reportError(RsError("error", message))
                return
            } finally {
                StreamUtils.closeQuietly(input)
            }
            reportError(null)
        } else {
            reportError(RsError("error", "Unknown uri scheme $scheme"))
        }
    }

    override fun doRun() {
        performImport()
    }

    override fun compute(): String? {
        return importedUri
    }

    init {
        name = "ValriRaTask, url=$sourceUri"
    }

    companion object
}
