/*
 * Downloads a versioned sprite-tree zip through a FileDownloadTask and unpacks it into a bin and a
 * png named after taskName. The FileDownloadTask is added as a child at construction, and its
 * lambda supplies a ServerLoadTask. hasCachedFiles looks for both files in dir and then in
 * extraDir. processResult unzips the downloaded file, checks its entries, deletes the zip and
 * purges files of other versions. Each failed check goes through unzipFiles, which removes the zip
 * and any output and ends the task with an error.
 */
package rs.lib.mp.pixi

import log.Log2
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.FileEntry
import rs.lib.mp.file.FileFilter
import rs.lib.mp.file.FileLoadTask
import rs.lib.mp.file.FileUnzipper
import rs.lib.mp.file.FileUtils
import rs.lib.mp.task.TaskBase

class SpriteTreeFileDownloadClientTask(
    private val fileName: String,
    private val version: Int,
    url: String,
    localDir: FileEntry
) : TaskBase() {

    /**
     * Text after the first ? in the URL, or null when there is none; d/land_3.zip?2 gives 2.
     */
    val query: String? by lazy {
        val i = url.indexOf("?")
        if (i != -1) url.substring(i + 1) else null
    }

    /**
     * Base name of the local files: fileName_version, plus _query when a query exists. For example
     * land, 3 and query 2 give land_3_2, so each query value keeps separate files.
     */
    val taskName: String by lazy {
        var n = fileName + "_" + version
        val query = query
        if (query != null) {
            n += "_" + query
        }
        n
    }


    /**
     * Its lambda supplies the ServerLoadTask that checks and unpacks what is fetched; init adds
     * the download as a child of this task.
     */
    val downloadTask = FileDownloadTask(url, localDir) {
        ServerLoadTask()
    }

    init {
        downloadTask.setName("SpriteTreeFileDownloadClientTask()")
        add(downloadTask)
    }

    /**
     * Accepts every entry, so purgeOldFiles sees the whole directory.
     */
    private class AcceptAllFileFilter : FileFilter {
        override fun accept(file: FileEntry): Boolean {
            return true
        }
    }

    inner class ServerLoadTask : FileLoadTask() {
        /**
         * Set by unzipFiles so that onFilesReady2 stops when an entry callback has already failed
         * the task.
         */
        private var isUnzipFailed = false

        /**
         * Deletes each file in dir whose name starts with fileName and whose FileUtils.getVersion
         * result differs from taskName. Returns without deleting anything when the listing is
         * null.
         */
        private fun purgeOldFiles() {
            val list = dir.listFiles(AcceptAllFileFilter()) ?: return
            for (file in list) {
                val name = file.name
                Log2.log("file: ${file.name}")
                if (!name.startsWith(fileName)) continue
                val version = FileUtils.getVersion(name)
                if (taskName == version) continue
                Log2.log("old version file detected, name=" + name + ", purging...")
                file.delete()
            }
        }



        /**
         * This is the failure path: it logs the reason, marks the unzip as failed, deletes the zip
         * and any taskName.bin or taskName.png, then ends with a load error. If anything in the
         * try throws, including a null resultFile, it ends with the same message suffixed by 2
         * instead.
         */
        private fun unzipFiles(reason: String, detail: String) {
            Log2.info("SpriteTreeServerLoadTask.unzipFiles(), $reason, zipUrl=" + resultFile + ", " + detail)
            isUnzipFailed = true
            try {
                Log2.log("b, resultFile=$resultFile")
                val file = resultFile ?: error("Required value was null.")
                Log2.log("c")
                file.delete()
                Log2.log("d")
                val binFile = FileEntry(dir.path, "$taskName.bin")
                Log2.log("e")
                if (binFile.exists()) {
                    Log2.log("f")
                    binFile.delete()
                    Log2.log("g")
                }
                val pngFile = FileEntry(dir.path, "$taskName.png")
                if (pngFile.exists()) {
                    pngFile.delete()
                }
                Log2.log("h")
            } catch (t: Exception) {
                errorFinish(RsError("error", Strings.get("Landscape load error") + " 2"))
                t.printStackTrace()
                return
            }
            Log2.log("i")
            errorFinish(RsError("error", Strings.get("Landscape load error")))
        }

        private fun onCleanup() {}



        private fun prepareFiles() {
            purgeOldFiles()
            onCleanup()
        }

        /**
         * Each entry is renamed to taskName plus its extension, taken after the first dot, so
         * tree.png becomes land_3_2.png. An entry without a dot, a second png or bin, or a third
         * entry fails the task, and the callback returns null for that entry.
         */
        private fun onFilesReady2(value: FileEntry) {
            val dir = dir
            var count = 0
            var isPngFound = false
            var isBinFound = false
            isUnzipFailed = false
            val unzipError = FileUnzipper.unzip(value, dir) { inFileName ->
                val extensionSeparatorIndex = inFileName.indexOf(".")
                if (extensionSeparatorIndex == -1) {
                    unzipFiles("File extension not found", "inFileName=" + inFileName)
                    return@unzip null
                }
                val extension = inFileName.substring(extensionSeparatorIndex + 1)
                if ("png" == extension) {
                    if (isPngFound) {
                        unzipFiles("png already seen", "")
                        return@unzip null
                    }
                    isPngFound = true
                }
                if ("bin" == extension) {
                    if (isBinFound) {
                        unzipFiles("bin already seen", "")
                        return@unzip null
                    }
                    isBinFound = true
                }
                val outFileName = "$taskName.$extension"
                count++
                if (count > 2) {
                    unzipFiles("too many files", "outFileName=" + outFileName)
                    return@unzip null
                }
                outFileName
            }
            // The callback may already have failed the task; returning here avoids a second
            // errorFinish.
            if (isUnzipFailed) return
            if (unzipError != null) {
                // An unzip error must carry both a message and details; if either is null, error()
                // throws.
                val summary = unzipError.message ?: error("Required value was null.")
                val detail = unzipError.details ?: error("Required value was null.")
                unzipFiles(summary, detail)
                return
            }
            if (count == 0) {
                unzipFiles("No files found", "")
                return
            }
            // The entry count alone does not prove both kinds arrived, since two entries could be
            // a bin and a txt, so each file is checked on disk.
            val binFile = FileEntry(dir.path, "$taskName.bin")
            if (!binFile.exists()) {
                unzipFiles("binFile missing", "file=" + binFile)
                return
            }
            val pngFile = FileEntry(dir.path, "$taskName.png")
            if (!pngFile.exists()) {
                unzipFiles("pngFile missing", "file=" + pngFile)
                return
            }
            // Only after both files are confirmed is the zip deleted and older versions purged.
            value.delete()
            prepareFiles()
        }

        /**
         * True only when the bin and the png both exist in dir, or both exist in extraDir; a pair
         * split across the two does not count. Without extraDir the second check repeats the check
         * of dir.
         */
        override fun hasCachedFiles(): Boolean {
            val binName = taskName + ".bin"
            val pngName = "$taskName.png"
            var binFile = FileEntry(dir.path, binName)
            var pngFile = FileEntry(dir.path, pngName)
            var result = binFile.exists()
            if (result && pngFile.exists()) {
                return true
            }
            // check extra dir if provided and search in it too
            val extra = extraDir
            if (extra != null) {
                binFile = FileEntry(extra.path, binName)
                pngFile = FileEntry(extra.path, pngName)
            }
            result = binFile.exists()
            return if (result) pngFile.exists() else false
        }

        override fun processResult() {
            // result must me a zip file
            onFilesReady2(resultFile ?: error("Required value was null."))
        }
    }
}
