package app.landscape

import app.landscape2.LandscapeStorage
import app.services.Services
import android.content.Context
import app.host.startup.AppContext
import app.bridge.BuildFlags
import core.Clock
import log.Log2
import landscape.FileLandscapeRepository
import rs.lib.mp.file.FileIo
import rs.lib.mp.task.AsyncTask
import rs.lib.mp.task.TaskEvent
import documents.StorageDocument
import yo.lib.mp.model.options.GeneralSettings
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Moves landscapes from the current storage path to the permitted user dirs.
 */
class MoveLandscapesToPermittedStorageTask : AsyncTask(Clock.current()) {
    /**
     * getFileUri gives the key form that doFinish compares against stored landscape IDs.
     */
    class LandscapeFile(private val sourceFile: File, var targetFile: StorageDocument)
    {
        fun getFileUri() = "file://${sourceFile.absolutePath}"
    }

    /**
     * Cleared at the start of doRun and read by doFinish; holds only files whose copy succeeded.
     */
    val landscapeFiles = mutableMapOf<String, LandscapeFile>()
    private val landscapeIdReplacer = LandscapeIdReplacer()

    private val context: Context
        get() = AppContext.getInstance().getContext()

    /**
     * Copies the landscape files of [dir] into [target] and deletes the originals.
     */
    private fun moveLandscapes(dir: File, target: StorageDocument) {
        dir.listFiles()?.forEach filesLoop@{ file ->
            if (file.isDirectory) return@filesLoop
            // Any name ending in "yla" passes, with or without a dot before it.
            if (!file.name.endsWith("yla")) return@filesLoop

            Log2.log("MoveLandscapesToPermittedStorageTask", "doRun: copying ${file.absolutePath}")
            // On a name clash the target is named after the current time in milliseconds, so a
            // second clash within the same millisecond would reuse that name.
            val targetFile = if (target.findFile(file.name) != null) {
                // landscape with same name already exists, so get new unique file name
                checkNotNull(target.createFile("application/yowindow", System.currentTimeMillis().toString() + ".yla"))
            } else {
                checkNotNull(target.createFile("application/yowindow", file.name))
            }
            try {
                checkNotNull(context.contentResolver.openOutputStream(targetFile.uri())).use { output ->
                    FileInputStream(file).use { FileIo.copy(it, output) }
                }
            }
            catch (e: IOException) {
                // Debug builds rethrow as Error. Other builds log the error, delete the partial
                // target and keep the source file, which is then left out of the map.
                if (BuildFlags.debug) {
                    throw Error(e)
                } else {
                    Log2.logError(e)
                    targetFile.delete()
                    return@filesLoop
                }
            }
            val movedFile = LandscapeFile(file, targetFile)
            landscapeFiles.put(movedFile.getFileUri(), movedFile)
            // delete moved landscape file
            file.delete()
        }
    }

    override fun doFinish(e: TaskEvent) {
        // With no moved files, no IDs are rewritten.
        if (landscapeFiles.isEmpty()) return

        // replace changed landscape IDs
        landscapeIdReplacer.replaceLandscapeIds(
                condition = {landscapeId -> landscapeFiles.containsKey(landscapeId)},
                replace = {landscapeId ->
                    var landscapeFile = landscapeFiles[landscapeId]
                    checkNotNull(landscapeFile).targetFile.uri().toString()
                }
                )
    }

    override fun doRun() {
        Log2.log("MoveLandscapesToPermittedStorageTask", "doRun")
        landscapeFiles.clear()
        val landscapeStorage = Services.landscapeStorage
        // If the MY dir is unavailable nothing moves. If IMPORTED is unavailable, the MY files
        // have already moved but the flag stays unset, so shouldMove can allow another run.
        var target = landscapeStorage.getDir(LandscapeStorage.DirType.MY) ?: return
        var dir = File(FileLandscapeRepository.getCategoryPath(1))
        moveLandscapes(dir, target)
        // imported landscapes folder
        target = landscapeStorage.getDir(LandscapeStorage.DirType.IMPORTED) ?: return
        dir = File(FileLandscapeRepository.getCategoryPath(4))
        moveLandscapes(dir, target)
        // Set only after both directories were processed.
        GeneralSettings.setLandscapeMovedToStorage(true)
    }

    companion object {
        @JvmStatic
        fun shouldMove(isLandscapeViewsCollectionReady: Boolean) =
                Services.landscapeStorage.isAccessible() && !GeneralSettings.isLandscapeMovedToStorage() && isLandscapeViewsCollectionReady
    }
}
