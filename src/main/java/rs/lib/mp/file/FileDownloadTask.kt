package rs.lib.mp.file

import rs.lib.mp.task.TaskBase

/**
 * Brings the file at url into dir through the load task that createTask makes (masterTask).
 */
open class FileDownloadTask(
    val url: String,
    val dir: FileEntry,
    createTask: () -> FileLoadTask = { FileLoadTask() }
) : TaskBase() {
    val masterTask: FileLoadTask = createTask()
    var extraLoadDir: FileEntry? = null
    var manual = false

    val resultFile: FileEntry?
        get() = masterTask.resultFile

    val wasDownloaded: Boolean
        get() = masterTask.wasDownloaded

    override fun doInit() {
        masterTask.url = url
        masterTask.dir = dir
        masterTask.extraDir = extraLoadDir
        masterTask.manual = manual
        add(masterTask)
    }
}
