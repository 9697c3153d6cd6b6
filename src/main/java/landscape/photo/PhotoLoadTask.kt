/*
 * Loads a photo landscape's textures as one composite task: doInit may first queue a download step
 * for remote landscapes, then adds a texture load subtask for the photo and, when the manifest
 * asks for them, for the depth, parallax and water mask maps, each writing into its own
 * PixiTexture. doFinish runs once the subtasks end. On success it derives the scale, the mask copy
 * and the water mask rect, then posts the GPU uploads to the renderer. On error or cancel it
 * disposes every loader. The read-only properties expose the loaders afterwards, and they stay
 * null for any map that was not requested or that failed.
 */
package landscape.photo

import core.Clock
import landscape.photo.PhotoTextureLoadTask.PhotoTextureLoadTaskFactory
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.DisplayNode
import rs.lib.mp.task.BuilderTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import app.image.PixelBitmap
import base.ErrorLog

/**
 * Construction fails at once if the view has no landscape.
 */
class PhotoLoadTask(private val landscapeView: PhotoLandscapeView) : TaskBase() {
    private var photoLoader: PixiTexture? = null
    private var maskData: PixelBitmap? = null
    private var depthLoader: PixiTexture? = null
    private var parallaxLoader: PixiTexture? = null
    private var waterMaskLoader: PixiTexture? = null
    private var photoTask: PhotoTextureLoadTask? = null
    private var parallaxTask: DisplayNode? = null
    /**
     * Set in doFinish to 1 / filterLevel of the photo texture; it stays 1 if loading never
     * succeeds.
     */
    var scale = 1f
        private set

    init {
        checkNotNull(landscapeView.landscape) { "view.landscape is null unexpectedly" }
        name = "PhotoLoadTask(), landscape.id=${landscapeView.landscapeInfo.landscapeInfo.id}"
    }

    override fun doFinish(e: TaskEvent) {
        // Read before super.doFinish, so finishing without a prior doInit fails here.
        val task = checkNotNull(photoTask)
        super.doFinish(e)
        if (!isCancelled && error == null) {
            // Handles a parallax subtask that failed while the whole task did not: its texture is
            // dropped so parallaxLoaderValue reports null.
            if (parallaxTask?.error != null) {
                parallaxLoader?.dispose()
                parallaxLoader = null
            }
            val photo = checkNotNull(photoLoader)
            // For example, filterLevel 2 gives scale 0.5.
            scale = 1f / photo.filterLevel
            // The photo task was created with keepPhotoMask set, and the copy is taken from it.
            maskData = task.getMaskCopy()
            val waterMask = waterMaskLoader?.source
            if (waterMask != null) {
                val water = checkNotNull(landscapeView.viewInfo.water)
                // A rect that is already set is kept, so the mask scan runs only once per water
                // config.
                if (water.maskRect == null) {
                    water.maskRect = maskToRect(waterMask)
                }
            }

            // Uploads run later on the renderer. If the photo texture was disposed in the
            // meantime, none of the textures are uploaded.
            photo.manager.renderer.post {
                if (photo.isDisposed) {
                    return@post
                }
                photo.uploadData()
                depthLoader?.uploadData()
                parallaxLoader?.uploadData()
                waterMaskLoader?.uploadData()
            }
            return
        }
        // Failure or cancel path: every loader is disposed and nulled so that the accessors stop
        // handing out partial textures.
        photoLoader?.dispose()
        photoLoader = null
        depthLoader?.dispose()
        depthLoader = null
        parallaxLoader?.dispose()
        parallaxLoader = null
        waterMaskLoader?.dispose()
        waterMaskLoader = null
        // A photo task that is still running is cancelled and kept; its mask is not cleared on
        // this pass.
        if (task.isRunning) {
            task.cancel()
            return
        }
        task.getMaskCopy()?.clear()
        photoTask = null
    }

    override fun doInit() {
        // Checked again because the view may have changed since construction; the message records
        // the view's state for diagnosis.
        checkNotNull(landscapeView.landscape) {"myLandscapeView.landscape is null, v.isDisposed=${landscapeView.isDisposed}, v.isAttached=${landscapeView.isAttached}, v.name=${landscapeView.name}"}
        val landscapeInfo = landscapeView.landscapeInfo.landscapeInfo
        // A landscape that is not a content URI needs a local path. Otherwise init throws and
        // attaches the last logged error.
        if (!landscapeInfo.isContentUri && landscapeInfo.localPath == null) {
            throw RuntimeException(
                "\n    myLandscapeInfo.localPath missing, url=${landscapeInfo.id}, myLandscapeInfo...\n    ${landscapeInfo}, log...\n    ${
                    ErrorLog.lastError
                }\n".trimIndent()
            )
        }
        val landscapeUrl = landscapeInfo.id
        val info = landscapeView.landscapeInfo
        val manifest = info.manifest
        val depthInfo = manifest.depthInfo
        val parallaxInfo = manifest.parallaxInfo
        val waterConfig = manifest.water
        if (landscapeUrl.startsWith("http") || landscapeUrl.startsWith("https")) {
            // Remote landscapes get a download step, added before the load tasks with the same
            // "successive" mode. The builder runs later and returns an empty task if this task has
            // already finished by then.
            add(BuilderTask(Clock.current(), object : TaskBuilder {
                override fun build(): Task2 = TaskBase().apply {
                    if (this@PhotoLoadTask.isFinished) return@apply
                    add(landscapeView.createLandscapeFile("mask.png"))
                    add(landscapeView.createLandscapeFile("photo.jpg"))
                    if (depthInfo != null) add(landscapeView.createLandscapeFile("depth_map.jpg"))
                    // The parallax and water mask files get the same true flag as their load tasks
                    // below.
                    if (parallaxInfo != null) add(landscapeView.createLandscapeFile("parallax_map.jpg"), true)
                    if (waterConfig != null) add(landscapeView.createLandscapeFile("water_mask.png"), true)
                }
            }).apply {
                name = "PhotoLoadTask.filesDownloadTask"
            }, false, "successive")
        }
        val name = landscapeInfo.manifest.name
        run {
            // create photo loader and task
            val loader = PixiTexture(landscapeView.getRenderer().textureManager(), 2)
            // The factory is both the loader's atlas entry and the source of the load task.
            val factory = PhotoTextureLoadTaskFactory(loader, info)
            factory.setClearPixels(true)
            loader.atlasEntry = factory
            val task = factory.create()

            // Kept for doFinish, which needs its mask copy and its running state.
            photoTask = task as PhotoTextureLoadTask
            task.keepPhotoMask = true

            loader.name = "photo, landscape.name=$name"
            add(task, false, "successive")
            photoLoader = loader
        }

        if (depthInfo != null) {
            // create depth loader and task
            val infoId = info.id
            // The id prefixes the file name when present: id "abc" gives "abc_depth_map.jpg", and
            // with no id it is "depth_map.jpg".
            val fileName = if (infoId != null) "${infoId}_depth_map.jpg" else "depth_map.jpg"
            val loader = PixiTexture(landscapeView.getRenderer().textureManager(), 2)
            val task = GrayscaleTextureLoadTask.Factory(loader, landscapeInfo, fileName)
            add(task.create(), false, "successive")
            loader.atlasEntry = task
            loader.name = "depth, landscape.name=$name"
            depthLoader = loader
        }

        if (parallaxInfo != null) {
            // create parallax loader and task
            val infoId = info.id
            val fileName = if (infoId != null) "${infoId}_parallax_map.jpg" else "parallax_map.jpg"
            val loader = PixiTexture(landscapeView.getRenderer().textureManager(), 2)
            val task = GrayscaleTextureLoadTask.Factory(loader, landscapeInfo, fileName)
            // Kept so that doFinish can inspect this subtask's own error.
            parallaxTask = task.create() as DisplayNode
            add(parallaxTask!!, true, "successive")
            loader.atlasEntry = task
            loader.name = "parallax, landscape.name=$name"
            parallaxLoader = loader
        }

        if (waterConfig != null) {
            val infoId = info.id
            val fileName = if (infoId != null) "${infoId}_water_mask.png" else "water_mask.png"
            val loader = PixiTexture(landscapeView.getRenderer().textureManager(), 2)
            val task = GrayscaleTextureLoadTask.Factory(loader, landscapeInfo, fileName)
            add(task.create(), true, "successive")
            loader.atlasEntry = task
            loader.name = "water mask, landscape.name=$name"
            waterMaskLoader = loader
        }
    }

    /**
     * Null before doInit, when the manifest has no depth info, or after a failed finish.
     */
    val depthLoaderValue: PixiTexture?
        get() {
            return depthLoader
        }

    fun maskToRect(mask: PixelBitmap): Rect2 {
        // bounding box of the non-zero mask pixels, normalized to 0..1
        val data = checkNotNull(mask.getPixels())
        var found = false
        // These defaults stand when nothing is found, so an all-zero mask yields the full rect
        // 0,0,1,1.
        var min = 0f
        var max = 1f
        var i = 0
        while (i < mask.getHeight() && !found) {
            for (k in 0 until mask.getWidth()) {
                if (data[k + i * mask.getWidth()] != 0.toByte()) {
                    // For example, with height 101 and the first non-zero row at 25, min is 25 /
                    // 100 = 0.25.
                    min = i.toFloat() / (mask.getHeight() - 1)
                    found = true
                    break
                }
            }
            i++
        }
        i = mask.getHeight() - 1
        found = false
        while (i >= 0 && !found) {
            for (k in 0 until mask.getWidth()) {
                if (data[k + i * mask.getWidth()] != 0.toByte()) {
                    max = i.toFloat() / (mask.getHeight() - 1)
                    found = true
                    break
                }
            }
            i--
        }
        var minX = 0f
        var maxX = 1f
        found = false
        i = 0
        while (i < mask.getWidth() && !found) {
            for (k in 0 until mask.getHeight()) {
                if (data[i + k * mask.getWidth()] != 0.toByte()) {
                    minX = i.toFloat() / (mask.getWidth() - 1)
                    found = true
                    break
                }
            }
            i++
        }
        i = mask.getWidth() - 1
        found = false
        while (i >= 0 && !found) {
            for (k in 0 until mask.getHeight()) {
                if (data[i + k * mask.getWidth()] != 0.toByte()) {
                    maxX = i.toFloat() / (mask.getWidth() - 1)
                    found = true
                    break
                }
            }
            i--
        }
        // Returned as left, top, width and height; rows 25 to 75 of 101 give top 0.25 and height
        // 0.5.
        return Rect2(minX, min, maxX - minX, max - min)
    }

    /**
     * Set only on a successful finish.
     */
    val maskDataValue: PixelBitmap?
        get() {
            return maskData
        }

    val parallaxLoaderValue: PixiTexture?
        get() {
            return parallaxLoader
        }

    val photoLoaderValue: PixiTexture?
        get() {
            return photoLoader
        }

    val waterMaskLoaderValue: PixiTexture?
        get() {
            return waterMaskLoader
        }
}
