/*
 * Downloads an appdata file and turns it into this node's texture. loadTask holds a stage that
 * runs an optional file-system index task and then the download. Once that stage succeeds, a
 * display loader for the saved path is added to the same loadTask. Init and retry both start a
 * fresh loadTask, while cancelling or the task's own finish clears the field.
 */
package app.weather.landscape

import core.Clock
import log.Log2
import rs.lib.mp.file.FileSystem
import rs.lib.mp.file.FileDownloadTask
import loader.DisplayLoader
import rs.lib.mp.pixi.DisplayLoaderFactory
import rs.lib.mp.pixi.DisplayNode
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.task.BuilderTask
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

/**
 * Downloads an appdata file from the server and loads it as a texture.
 */
class AppdataTextureTask(
    private val renderer: MpPixiRenderer,
    private val serverPath: String,
    private val fileId: Long
) : DisplayNode() {
    /**
     * Set only by the download callback, and only when the download finished without error or
     * cancellation. It is read as lateinit in loadBitmapTexture, so reading it while unset would
     * throw.
     */
    private lateinit var bitmapPath: String

    /**
     * Runs the file download and then the bitmap texture loading.
     */
    private var loadTask: TaskBase? = null

    init {
        // Paired with doRetry, which answers a retry by building a whole new loadTask.
        userCanRetryAfterError = true
    }

   /**
    * Runs from mainTask's success callback and appends the loader to the still-active loadTask.
    * checkNotNull throws if doCancel or the task's own finish has already cleared that field.
    */
   private fun loadBitmapTexture() {
        val loader = DisplayLoaderFactory.createFromPath(renderer, bitmapPath, container)
         loader.type = type
        loader.onFinishCallback = Task2.FinishCallback { event ->
            val task = event.task as DisplayLoader
            Log2.info("task.isSuccess=" + task.isSuccess + ", task.error=" + task.error)
            if (task.isSuccess) {
                val texture = task.requireContainer()
                // The factory keeps this same texture reference together with serverPath, fileId
                // and type, so the nodes it creates get this texture object and this type as their
                // own.
                texture.atlasEntry = TextureTaskCloner(texture, renderer, serverPath, fileId, type)
                container = texture
            }
        }
        checkNotNull(loadTask).add(loader)
    }

    private fun saveBitmapPath(it: FileDownloadTask) {
        bitmapPath = checkNotNull(it.resultFile).path
    }

    private fun createDownloadTask() : FileDownloadTask {
        val task = AppdataFileDownloadTask(serverPath, fileId)
        task.onFinishCallback =  Task2.FinishCallback { it: TaskEvent ->
            if(task.isCancelled) {
                return@FinishCallback
            }
            if(task.error != null) return@FinishCallback
            saveBitmapPath(task)
        }
        return task
    }

    private fun startLoadTask() {
        val loadTask = TaskBase()
        this.loadTask = loadTask
        loadTask.name = "AppdataTextureDownloadTask.loadTask"
        loadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                    // The field is cleared first, so a later doCancel returns early. A cancelled
                    // load ends quietly and an error goes to errorFinish. Success needs nothing
                    // more, because the loader callback has already set the container.
                    this@AppdataTextureTask.loadTask = null
                    val error = loadTask.error
                    Log2.info("loadTask.error=" + loadTask.error + ", serverPath=" + serverPath + ", isCancelled=" + loadTask.isCancelled)
                    if (loadTask.isCancelled) {
                        return
                    }
                    if (error != null) {
                        errorFinish(error)
                        return
                    }
            }
        }

        // The index task comes first, and only when FileSystem returns one; the download follows,
        // and both are added with "successive".
        val mainTask = BuilderTask(Clock.current(), TaskBuilder {
            TaskBase().apply {
                name = "AppdataTextureDownloadTask.c"
                FileSystem.createIndexTask()?.let { add(it, false, "successive") }
                add(createDownloadTask(), false, "successive")
            }
        })
        mainTask.onFinishCallback = object : Task2.FinishCallback  {
            override fun onFinish(e: TaskEvent) {
                Log2.info("mainTask.onFinishCallback(), mainTask.isSuccess=" + mainTask.isSuccess + ", mainTask.isCancelled=" + mainTask.isCancelled);
                if(!mainTask.isSuccess) {
                    return
                }
                loadBitmapTexture()
            }
        }
        loadTask.add(mainTask)
        add(loadTask)
        loadTask.start()
    }

    /**
     * Does nothing without a load in progress. A task that is not running is not cancelled, but
     * the field is cleared either way.
     */
    override fun doCancel() {
        val loadTask = loadTask ?: return
        if (loadTask.isRunning) {
            loadTask.cancel()
        }
        this.loadTask = null
    }

    class TextureTaskCloner(private val texture: PixiTexture,
                            private var renderer: MpPixiRenderer,
                            private val serverPath: String,
                            private val fileId: Long,
                            private val renderOrder: Int
    ): DisplayNode.Factory() {
        override fun create(): DisplayNode {
            val res = AppdataTextureTask(renderer, serverPath, fileId)
            res.container = texture
            res.type = renderOrder
            return res
        }
    }

    override fun doInit() {
        startLoadTask()
    }

    override fun doRetry(isRepeat: Boolean) {
        startLoadTask()
    }
}
