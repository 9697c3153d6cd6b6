/*
 * Loads a renderer's SpriteTree from a versioned zip. It downloads the zip when needed and then
 * reads the files from disk on the renderer's thread. This task runs a main-thread BuilderTask
 * whose builder makes a DownloadOrLoadTask. That task first runs any FileCache pending task, then
 * a SpriteTreeFileDownloadClientTask, and on its success a SpriteTreeDiskLoadTask whose tree is
 * copied into spriteTree. If the main-thread child ends cancelled, this task is cancelled too, and
 * cancelling this task cancels a child that is still running. In beta builds a shared map of
 * in-flight tasks keyed by zipName reports two loads of the same file for the same renderer.
 */
package rs.lib.mp.pixi

import core.DebugFlags
import app.bridge.ErrorReporter
import log.Log2
import core.Clock
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.file.FileCache
import rs.lib.mp.file.FileEntry
import rs.lib.mp.file.Directories
import rs.lib.mp.task.BuilderTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent

class SpriteTreeDownloadTask(
    renderer: MpPixiRenderer,
    val fileName: String,
    private val version: Int,
    /**
     * Directory URL, without file name
     */
    dirUrl: String,
    dirPath: String
) : PixiRendererTask(renderer) {

    companion object {
        /**
         * Keyed by zipName and shared by every instance; it is written and cleared only when
         * DebugFlags.isBeta is set.
         */
        private val pending = HashMap<String, SpriteTreeDownloadTask>()
    }

    /**
     * Dispatched when a DownloadOrLoadTask starts, so it fires again for each retry's new
     * DownloadOrLoadTask.
     */
    val startedEvent = Signal<Unit>()

    /**
     * Captured only in beta builds, so a later duplicate load can report where this task was
     * created.
     */
    private var creationStack: RuntimeException? = null
    private var rendererName: String? = null

    /**
     * Holds the full URL: dirUrl, a slash, fileName_version.zip, then ?stage when stage is
     * nonzero. Example: dirUrl d, fileName land, version 3 and stage 2 give d/land_3.zip?2. Being
     * lazy, it reads stage only once, at the first access (doInit's setName at the latest), so
     * later changes to stage are ignored.
     */
    private val zipName: String by lazy {
        val zipName = fileName + "_" + version + ".zip"
        var url = dirUrl + "/" + zipName
        if (this.stage != 0) {
            url += "?" + stage
        }
        url
    }

    /**
     * Handed to each SpriteTreeDiskLoadTask that the inner task builds.
     */
    var retryCount = 2

    /**
     * A nonzero stage becomes the URL query. The download client also adds it to the local file
     * names, so each stage gets its own cached files.
     */
    var stage = 0

    /**
     * Download directory under Directories.dir. extraDir is the same relative path under
     * Directories.extraLoadDir, or null when that is unset, and is searched when files are not
     * found here.
     */
    private val cacheDir: FileEntry
    private val extraDir: FileEntry?

    init {
        renderer.threadController.checkThread()
        if (DebugFlags.isBeta) {
            creationStack = RuntimeException()
            val rendererStage = renderer.stage ?: error("Required value was null.")
            rendererName = rendererStage.name
        }
        this.setUserCanRetryAfterError(true)
        this.cacheDir = FileEntry(Directories.dir, dirPath)
        this.extraDir = Directories.extraLoadDir?.let { FileEntry(it, dirPath) }
    }

    /**
     * The current main-thread child; replaced on each retry and cleared in doFinish.
     */
    private var mainThreadTask: BuilderTask? = null

    /**
     * Drops the beta registry entry so a later load of the same URL is not reported as a
     * duplicate. If this task was cancelled, it also cancels a main-thread child that is still
     * running.
     */
    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (DebugFlags.isBeta) {
            pending.remove(zipName)
        }
        if (this.isCancelled()) {
            val task = this.mainThreadTask
            if (task != null && task.isRunning()) {
                Log2.log("Before mainThreadTask.cancel()")
                task.cancel()
            }
        }
        this.mainThreadTask = null
    }

    override fun doInit() {
        this.setName("SpriteTreeDownloadTask(), $zipName")
        // renderer.stage must be set even outside beta; error() throws IllegalStateException when
        // it is null.
        val rendererStage = renderer.stage ?: error("Required value was null.")
        if (DebugFlags.isBeta) {
            this.creationStack = RuntimeException()
            rendererName = rendererStage.name
            val pendingTask = pending[zipName]
            // A duplicate is a registry entry with the same zipName whose renderer has the same
            // hash code, whether or not that entry has finished. It is only reported; this task
            // then replaces the entry and goes on loading.
            if (pendingTask != null && pendingTask.renderer.hashCode() == this.renderer.hashCode()) {
                // the same file is already being loaded for the same renderer
                val reporter = ErrorReporter
                reporter.putString("stageName", rendererName)
                reporter.putString("zipUrl", zipName)
                reporter.setBoolean("pending.finished", pendingTask.isFinished())
                reporter.setBoolean("pending.cancelled()", pendingTask.isCancelled())
                reporter.putString("pending.error", "" + pendingTask.getError())
                reporter.putInt("renderer.hash", renderer.hashCode())
                reporter.putInt("pending.renderer.hash", pendingTask.renderer.hashCode())
                val stack = pendingTask.creationStack
                if (stack != null) {
                    reporter.putString("pending.stack", Log2.getStackTrace(stack))
                }
                val exception = IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel")
                reporter.report(exception)
            }
            pending[zipName] = this
        }
        // First run: the builder's retry flag stays false, so the download is not marked manual.
        val task = BuilderTask(Clock.getMainThreadController(), MainThreadTaskBuilder())
        task.setName("SpriteTreeDownloadTask.mainThreadTask, zipUrl=" + zipName)
        addMainThreadTask(task)
    }

    /**
     * The callback cancels this task when the child ends cancelled and this task is not already
     * cancelled, so a cancel inside the child ends the whole load. The guard skips a second cancel
     * when the cancel came from this task.
     */
    private fun addMainThreadTask(task: BuilderTask) {
        task.onFinishCallback = object : Task2.FinishCallback {
            public override fun onFinish(event: TaskEvent) {
                if (!this@SpriteTreeDownloadTask.isCancelled() && task.isCancelled()) {
                    this@SpriteTreeDownloadTask.cancel()
                }
            }
        }
        this.add(task)
        this.mainThreadTask = task
    }

    /**
     * Clears the previous error and starts a fresh main-thread child whose DownloadOrLoadTask
     * receives retry as manual. Throws IllegalStateException if the previous child is still
     * running.
     */
    override fun doRetry(retry: Boolean) {
        this.setError(null)
        val runningTask = this.mainThreadTask
        if (runningTask != null && runningTask.isRunning()) {
            error("mainThreadTask is running.")
        }
        val builder = MainThreadTaskBuilder()
        builder.setRetry(retry)
        val task = BuilderTask(Clock.getMainThreadController(), builder)
        task.setName("SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=" + zipName)
        addMainThreadTask(task)
    }

    override fun toString(): String {
        return super.toString() + ", zipUrl=" + this.zipName
    }

    /**
     * Carries the retry flag from doRetry into each DownloadOrLoadTask it builds.
     */
    private inner class MainThreadTaskBuilder : TaskBuilder {
        private var retry = false
        fun setRetry(value: Boolean) {
            retry = value
        }

        public override fun build(): Task2 {
            return DownloadOrLoadTask(retry)
        }
    }

    /**
     * Child that makes the files available locally and then loads them. manual is forwarded to the
     * client's FileDownloadTask.
     */
    inner class DownloadOrLoadTask(private val manual: Boolean) : TaskBase() {
        private var diskLoadTask: BuilderTask? = null

        /**
         * Runs when the download client finishes and does nothing unless it succeeded.
         */
        private val finishListener = object : Task2.FinishCallback {
            public override fun onFinish(event: TaskEvent) {
                val downloadTask = event.getTask() as SpriteTreeFileDownloadClientTask
                if (!downloadTask.isSuccess()) return
                // Local files are named after the client's taskName; for example fileName land,
                // version 3 and stage 2 give /land_3_2. The disk loader receives this path without
                // the .bin extension.
                val relativePath = "/" + downloadTask.taskName
                var filePath = cacheDir.path + relativePath
                var binFile = FileEntry("$filePath.bin")
                val extra = extraDir
                // extraDir is tried only when the bin is missing from cacheDir. If it is missing
                // there as well, the task reports the problem and fails.
                if (extra != null && !binFile.exists()) {
                    filePath = extra.path + relativePath
                    binFile = FileEntry(extra.path + relativePath + ".bin")
                    if (!binFile.exists()) {
                        val reporter = ErrorReporter
                        reporter.putString("filePath", filePath)
                        val exception = IllegalStateException("SpriteTree bin file missing even in cache")
                        reporter.report(exception)
                        errorFinish(RsError("error", Strings.get("Error")))
                        return
                    }
                }
                // Fails here instead of scheduling a disk load for a renderer that is already
                // disposed.
                if (renderer.isDisposed) {
                    errorFinish(RsError("error", "Error"))
                    return
                }
                val threadController = renderer.threadController
                // The disk load runs on the renderer's thread controller rather than the main
                // thread. It is stored so that doFinish can take its tree.
                val loadTask = BuilderTask(threadController, object : TaskBuilder {
                    public override fun build(): Task2 {
                        return SpriteTreeDiskLoadTask(renderer, filePath, retryCount)
                    }
                })
                this@DownloadOrLoadTask.add(loadTask)
                diskLoadTask = loadTask
            }
        }

        /**
         * Registers this task with FileCache, then adds a client task that downloads the URL into
         * cacheDir, with extraDir as an alternative location and manual copied over.
         */
        private fun startDownloadTask() {
            FileCache.register(this)
            val downloadTask = SpriteTreeFileDownloadClientTask(
                this@SpriteTreeDownloadTask.fileName, this@SpriteTreeDownloadTask.version,
                this@SpriteTreeDownloadTask.zipName, FileEntry(this@SpriteTreeDownloadTask.cacheDir.path)
            )
            downloadTask.downloadTask.extraLoadDir = this@SpriteTreeDownloadTask.extraDir
            downloadTask.downloadTask.manual = this.manual
            downloadTask.onFinishCallback = this.finishListener
            this.add(downloadTask)
        }

        private fun startDownload() {
            this.startDownloadTask()
        }

        /**
         * Returns FileCache's pending task, or null when nothing is pending. The callback starts
         * the download once that task finishes, whatever its outcome.
         */
        private fun createDiskLoadTask(): Task2? {
            val task = FileCache.pendingTask() ?: return null
            task.onFinishCallback = object : Task2.FinishCallback {
                public override fun onFinish(event: TaskEvent) {
                    startDownload()
                }
            }
            return task
        }

        /**
         * On success, copies the disk loader's tree to the outer task. diskLoadTask must be set by
         * then, otherwise IllegalStateException is thrown. A null tree after success is only
         * reported and is not treated as a failure.
         */
        override fun doFinish(event: TaskEvent) {
            super.doFinish(event)
            if (this.isSuccess()) {
                val loadTask = diskLoadTask ?: error("Required value was null.")
                val task = loadTask.task
                val diskTask = task as SpriteTreeDiskLoadTask
                this@SpriteTreeDownloadTask.spriteTree = diskTask.spriteTree
                if (this@SpriteTreeDownloadTask.spriteTree == null) {
                    val reporter = ErrorReporter
                    val error = diskTask.getError()
                    reporter.putString("diskLoadTask.error", if (error == null) null else error.toString())
                    reporter.setBoolean("diskLoadTask.isSuccess", diskTask.isSuccess())
                    reporter.setBoolean("diskLoadTask.isStarted", diskTask.isStarted())
                    val exception = IllegalStateException("spriteTree is null, while isSuccess")
                    reporter.report(exception)
                }
            }
            this.diskLoadTask = null
        }

        /**
         * Either runs FileCache's pending task first, whose callback then starts the download, or
         * starts the download at once.
         */
        override fun doInit() {
            this.setName("LoadTask(), fileName=" + fileName)
            val task = this.createDiskLoadTask()
            if (task != null) {
                this.add(task)
                return
            }
            this.startDownloadTask()
        }

        override fun doStart() {
            super.doStart()
            startedEvent.dispatch(Unit)
        }
    }
}
