package landscape

import app.bridge.ErrorReporter
import log.Log2
import rs.lib.mp.file.FileEntry
import rs.lib.mp.file.FileFilter
import rs.lib.mp.file.PlatformFileSystem
import yo.lib.mp.model.YoModel

/**
 * Moves legacy landscape files (.yla) from the source storage folder into the author landscape folder.
 */
class LandscapeMigrationHelper {
    private val ylaFilter = YlaFileFilter()
    /**
     * Source and target are swapped between the free and paid editions, so each edition pulls
     * files from the other one's folder.
     */
    private var targetFolder: String = if (YoModel.isFree) "YoWindow" else "YoWindowWeather"
    private var sourceFolder: String = if (YoModel.isFree) "YoWindowWeather" else "YoWindow"

    /**
     * Key is old landscape id, value is new migrated landscape id.
     */
    private var migratedMap: MutableMap<String, String> = HashMap()

    private fun getLandscapesDir(dirName: String): String {
        return PlatformFileSystem.storageRoot + FileEntry.separator + dirName + FileEntry.separator + "landscape"
    }

    fun getMigratedMap(): Map<String, String> {
        return migratedMap
    }

    /**
     * Returns true when the source landscape folder contains .yla files.
     */
    fun hasLegacyLandscapes(): Boolean {
        val source = FileEntry(getLandscapesDir(sourceFolder))
        if (!source.exists()) return false
        // A listing failure counts as having no legacy files.
        val files = source.listFiles(ylaFilter) ?: emptyArray()
        return files.isNotEmpty()
    }

    /**
     * Moves the .yla files from the source folder into the author landscape folder,
     * renaming them on name conflicts.
     */
    fun migrate(): Boolean {
        Log2.debug("LandscapeMigrationHelper", "migrate")
        migratedMap.clear()
        val source = FileEntry(getLandscapesDir(sourceFolder))
        if (!source.exists()) {
            Log2.debug("LandscapeMigrationHelper", "migrate: source dir does NOT exists")
            return true
        }
        val sourceFiles: Array<FileEntry>? = source.listFiles(ylaFilter)
        if (sourceFiles == null) {
            Log2.debug("LandscapeMigrationHelper", "migrate: problem listing files")
            // A listing failure is reported as an unfinished migration, while a missing source
            // folder counts as done.
            return false
        }
        Log2.debug("LandscapeMigrationHelper", "migrate: source files count ${sourceFiles.size}")
        if (sourceFiles.isEmpty()) return true

        Log2.debug("LandscapeMigrationHelper", "migrate: from $sourceFolder to $targetFolder")
        FileEntry(getLandscapesDir(targetFolder)).mkdirs()
        var success = true
        val map = HashMap<String, String>()
        val targetDir = FileLandscapeRepository.getCategoryFile(1)

        for (f in sourceFiles) {
            // This removes every ".yla" in the name, not only the ending: "a.yla.yla" becomes "a".
            val stem = f.fileName.replace(".yla", "")
            val resultUnique = uniqueFileName(stem, targetDir)
            val t = FileEntry(targetDir.path, resultUnique)
            val fileMoveSuccess = f.moveTo(t)
            Log2.debug("LandscapeMigrationHelper", "migrate: moving ${f.path} to ${t.path} success=$fileMoveSuccess")
            if (!fileMoveSuccess) success = false
            // When a move left the source in place, the copy is removed so the same file is not
            // migrated again on a later run.
            if (t.exists() && f.exists()) {
                val fileDeleteSuccess = f.delete()
                if (!fileDeleteSuccess) {
                    ErrorReporter.Debug.report(IllegalStateException("Problem removing file: ${f.path}"))
                }
            }
            Log2.debug("LandscapeMigrationHelper", "migrate: moving file ok=$fileMoveSuccess")
            if (fileMoveSuccess) map["file://" + f.path] = "file://" + t.path
        }

        Log2.debug("LandscapeMigrationHelper", "migrate: finished")
        // The result replaces the map only at the end, so the map stays empty if anything above
        // throws.
        migratedMap = map

        return success
    }

    private class YlaFileFilter : FileFilter {
        override fun accept(file: FileEntry): Boolean {
            // The filter checks the ending "yla" without the dot, so a name like "hyla" also
            // passes.
            return file.fileName.endsWith("yla")
        }
    }

    companion object {
        /**
         * Finds a file name in [dir] that is not taken yet, adding "_<n>" on conflicts.
         * @param name file name w/o extension
         * @return unique file name
         */
        fun uniqueFileName(name: String, dir: FileEntry): String {
            var t = FileEntry(dir.path, "$name.yla")
            var i = 0
            // The counter starts at 1 on the first conflict: with "x.yla" and "x_1.yla" both
            // present, the result is "x_2.yla".
            while (t.exists()) {
                i++
                t = FileEntry(dir.path, "${name}_$i.yla")
            }
            return t.fileName
        }
    }
}
