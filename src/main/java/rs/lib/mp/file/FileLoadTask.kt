package rs.lib.mp.file

import app.config.DownloadTask2
import app.config.DownloadTaskFactory
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase

/**
 * Downloads url into dir unless hasCachedFiles finds the files there already; processResult then
 * works on resultFile. FileDownloadTask sets url, dir, extraDir and manual before start.
 */
open class FileLoadTask : TaskBase() {
    lateinit var url: String
    lateinit var dir: FileEntry
    var extraDir: FileEntry? = null
    var manual = false
    var resultFile: FileEntry? = null
    var wasDownloaded = false
    private var download: DownloadTask2? = null

    open fun hasCachedFiles(): Boolean = false

    open fun processResult() {
    }

    override fun doInit() {
        if (hasCachedFiles()) return
        val task = DownloadTaskFactory.createFileTask(url, dir.path)
        task.manual = manual
        download = task
        add(task)
    }

    override fun doChildFinish(childTask: Task2) {
        val task = download ?: return
        if (childTask !== task || !task.isSuccess) return
        wasDownloaded = true
        resultFile = task.resultFile
        processResult()
    }
}
