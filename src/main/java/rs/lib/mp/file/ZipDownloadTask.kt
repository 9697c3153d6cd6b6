/*
 * Downloads a versioned zip archive and unpacks it into a folder named after the file name and
 * version index, or reuses that folder when it is already present. The outer task may first add a
 * preceding task from Logger.tasks, then adds a FileDownloadTask whose loader is the inner
 * DownloadTask. That loader checks the main and extra directories for an unpacked folder; when
 * none is found, it unpacks the downloaded zip and deletes folders of other versions. Subclasses
 * react through onDownloadFinished, and targetDir exposes the folder the loader chose.
 */
package rs.lib.mp.file

import app.bridge.ErrorReporter
import log.Log2
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import i18n.Strings

open class ZipDownloadTask(
    private val fileName: String,
    private val versionIndex: Int,
    serverDirUrl: String,
    localDirPath: String
) : TaskBase() {
    /**
     * For fileName "trees" and versionIndex 3 the URL ends in "/trees_3.zip", and files are kept
     * under localDirPath inside Directories.dir.
     */
    private val downloadTask = FileDownloadTask(
        "$serverDirUrl/${fileName}_${versionIndex}.zip",
        FileEntry(Directories.dir, localDirPath),
        createTask = { DownloadTask() }
    ).apply {
        Directories.extraLoadDir?.let {
            extraLoadDir = FileEntry(it, localDirPath)
        }
        // onDownloadFinished runs only when the download task succeeded; a failed download
        // finishes without calling the hook.
        onFinishCallback = Task2.FinishCallback {
            if (isSuccess) {
                onDownloadFinished()
            }
        }
    }

    init {
        name = "ZipDownloadTask()"
        // Any preceding task found is added before downloadTask.
        Logger.tasks.findPrecedingTask()?.let { add(it, false, "successive") }
        add(downloadTask)
    }

    override fun doStart() {
        Logger.tasks.onZipTaskStart(this)
        super.doStart()
    }

    protected open fun onDownloadFinished() {

    }

    val targetDir: FileEntry
        get() {
            // Reads the loader's lateinit targetDir, so reading it before hasCachedFiles has
            // assigned that field throws.
            val downloadTask = downloadTask.masterTask as DownloadTask
            return downloadTask.targetDir
        }

    private inner class DownloadTask : FileLoadTask() {
        lateinit var targetDir: FileEntry

        /**
         * Clear all older versions of files
         */
        private fun purgeOldVersions() {
            // A child is considered only if its name starts with fileName; the text after fileName
            // plus one separator is parsed as the version. With fileName "trees" and version 3,
            // "trees_2" yields "2" and is deleted, while "trees_3.zip" yields "3.zip", fails to
            // parse, is reported and is kept.
            val children = dir.list() ?: return
            for (child in children) {
                val name = child.name
                Log2.debug("file: ${child.name}")
                val start = name.indexOf(fileName)
                if (start != 0) continue
                val versionIndexString = name.drop(fileName.length + 1)
                val versionIndex  = try {
                    versionIndexString.toInt()
                }
                catch(e: NumberFormatException) {
                    val error = ErrorReporter.Debug
                    error.report(IllegalStateException("Unexpected versionIndex, name=$name, versionIndexString=$versionIndexString"))
                    continue
                }
                if (this@ZipDownloadTask.versionIndex != versionIndex) {
                    Log2.debug("old version file detected, name=$name, purging...")
                    child.delete()
                }
            }
        }

        private fun abortWithError(message: String, details: String) {
            Log2.info("SpriteTreeServerLoadTask.unzipFiles(), " + message + ", zipUrl=" + resultFile + ", " + details)
            // Deletes the downloaded zip and any partly unpacked version folder, then fails the
            // task with a localized error.
            val resultFile = checkNotNull(resultFile)
            resultFile.delete()
            FileEntry(dir.path, "${fileName}_$versionIndex").also {
                if (it.exists()) {
                    it.delete()
                }
            }
            errorFinish(RsError("error", Strings.get("Landscape load error")))
        }

        private fun finishUnpack() {
            purgeOldVersions()
        }

        private fun isRelativeEntryName(name: String): Boolean {
            // Rejects empty names, absolute paths, drive prefixes such as "C:" and any ".."
            // segment, so "a/../b" is refused and "a/b.png" is accepted.
            if (name.isEmpty() || name.startsWith("/") || name.startsWith("\\")) return false
            if (name.length >= 2 && name[1] == ':') return false
            return name.split('/', '\\').none { it == ".." }
        }

        private fun unpackZip(file: FileEntry) {
            var outputFileCount = 0
            val outputFileTree: FileEntry = targetDir
            // The callback returns the name to write, or null to skip the entry; only accepted
            // names are counted in outputFileCount.
            val error: RsError? = FileUnzipper.unzip(file, outputFileTree, fun(name: String): String? {
                if (!isRelativeEntryName(name)) {
                    abortWithError("invalid entry name", "outFileName=$name")
                    return null
                }
                if (FileEntry(outputFileTree.path, name).exists()) {
                    abortWithError("file already exists", "outFileName=$name")
                    return null
                }
                return name.also { outputFileCount++ }
            })
            if (error != null) {
                abortWithError(checkNotNull(error.message), checkNotNull(error.details))
                return
            }
            val list = outputFileTree.list()
            // The number of children listed in targetDir must equal the number of accepted
            // entries, or check throws IllegalStateException.
            check(checkNotNull(list).size == outputFileCount)
            // The zip is deleted only after a successful unpack, and other versions are purged
            // last.
            file.delete()
            finishUnpack()
        }

        override fun hasCachedFiles(): Boolean {
            val s = fileName + "_" + versionIndex
            var dir = FileEntry(this.dir.path, s)
            // targetDir is set here, before any return, because processResult and the outer
            // targetDir getter read it.
            targetDir = dir
            if (dir.exists()) {
                val children = checkNotNull(dir.list())
                if (children.isNotEmpty()) {
                    return true
                }
                // An existing but empty folder is reported and not treated as cached; the extra
                // directory is tried next.
                val error = ErrorReporter.Debug
                error.setExtra("fileName", s)
                error.report(IllegalStateException("empty dir"))
            }
            // Fall back to the extra load directory, if there is one
            val extraDir = extraDir
            if (extraDir != null) {
                dir = FileEntry(extraDir.path, s)
            } else {
                return false
            }
            // targetDir moves to the extra directory only if that folder exists; otherwise it
            // keeps the main-directory path that processResult creates and unpacks into.
            val exists = dir.exists()
            if (exists) {
                targetDir = dir
            }
            return exists
        }

        override fun processResult() {
            val resultFile = checkNotNull(resultFile)
            Log2.debug("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: $resultFile")
            // The folder is created first because unpackZip writes entries into it.
            if (!targetDir.exists()) {
                targetDir.createDir()
            }
            unpackZip(resultFile)
        }
    }
}
