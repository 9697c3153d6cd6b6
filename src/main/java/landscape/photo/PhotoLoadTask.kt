package landscape.photo

import core.Clock
import core.Log
import landscape.photo.MapTextureTask.MapTextureTaskFactory
import landscape.photo.PhotoTextureLoadTask.PhotoTextureLoadTaskFactory
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.ParallelTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import app.image.PixelBitmap

class PhotoLoadTask(private val landscapeView: LandscapeView) : TaskBase() {
    private var photoLoader: PixiTexture? = null
    private var maskData: PixelBitmap? = null
    private var depthLoader: PixiTexture? = null
    private var parallaxLoader: PixiTexture? = null
    private var waterMaskLoader: PixiTexture? = null
    private var photoTask: PhotoTextureLoadTask? = null
    private var parallaxTask: TextureLoadTask? = null
    var scale = 1f
        private set

    init {
        checkNotNull(landscapeView.landscape) { "view.landscape is null unexpectedly" }
        name = "PhotoLoadTask(), landscape.id=${landscapeView.info.landscapeInfo.id}"
    }

    override fun doFinish(e: TaskEvent) {
        // Taken before super.doFinish so a finish with no photo task fails loudly here instead of
        // at a later use.
        val task = checkNotNull(photoTask)
        super.doFinish(e)
        // Only the success path keeps the textures; a cancel or error falls through to dispose
        // every loader below.
        if (!isCancelled && error == null) {
            // The parallax task was added as optional, so its failure does not fail this task; its
            // texture is dropped here so callers see no parallax loader.
            if (parallaxTask?.error != null) {
                parallaxLoader?.dispose()
                parallaxLoader = null
            }
            val photo = checkNotNull(photoLoader)
            // A photo loaded at a reduced filter level is scaled back up, e.g. filterLevel 2 gives
            // scale 0.5.
            scale = 1 / photo.filterLevel
            maskData = task.maskCopy
            val waterMask = waterMaskLoader?.source
            if (waterMask != null) {
                val water = checkNotNull(landscapeView.info.water)
                // An existing rect is kept; it is only computed from the water mask pixels when
                // none is set yet.
                if (water.maskRect == null) {
                    water.maskRect = maskToRect(waterMask)
                }
            }

            // GL uploads are deferred to the stage event, which may run after this task or its
            // photo texture has been disposed, hence the isDisposed guard.
            photo.manager.stageEvent.add {
                if (photo.isDisposed) {
                    return@add
                }
                photo.applyFilterAndUploadData()
                depthLoader?.applyFilterAndUploadData()
                parallaxLoader?.applyFilterAndUploadData()
                waterMaskLoader?.applyFilterAndUploadData()
            }
            return
        }
        photoLoader?.dispose()
        photoLoader = null
        depthLoader?.dispose()
        depthLoader = null
        parallaxLoader?.dispose()
        parallaxLoader = null
        // A still-running photo task is cancelled and left to finish on its own, so its mask copy
        // is not cleared while it may still be in use.
        if (task.isRunning) {
            task.cancel()
            return
        }
        task.maskCopy?.clear()
        photoTask = null
    }

    override fun doStart() {
        checkNotNull(landscapeView.landscape) {"myLandscapeView.landscape is null, v.isDisposed=${landscapeView.isDisposed}, v.isAttached=${landscapeView.isAttached}, v.name=${landscapeView.name}"}
        val landscapeInfo = landscapeView.info.landscapeInfo
        // A non-content landscape must already have a local file path; otherwise loading cannot
        // proceed.
        if (!landscapeInfo.isContentUri && landscapeInfo.localPath == null) {
            throw RuntimeException(
                "\n    myLandscapeInfo.localPath missing, url=${landscapeInfo.id}, myLandscapeInfo...\n    ${landscapeInfo}, log...\n    ${
                    Log.version
                }\n".trimIndent()
            )
        }
        val landscapeUrl = landscapeInfo.id
        val info = landscapeView.info
        val manifest = info.manifest
        val depthInfo = manifest.depthInfo
        val parallaxInfo = manifest.parallaxInfo
        val waterConfig = manifest.water
        // Remote landscapes first download their files in a parallel task; the parallax and water
        // mask downloads are optional, so their failure does not stop the rest.
        if (landscapeUrl.startsWith("http") || landscapeUrl.startsWith("https")) {
            add(ParallelTask(Clock.now(), object : TaskBuilder {
                override fun build(): Task2 = TaskBase().apply {
                    // The builder can run after this task has finished, in which case it yields an
                    // empty task.
                    if (this@PhotoLoadTask.isFinished) return@apply
                    add(landscapeView.loadTask("mask.png"))
                    add(landscapeView.loadTask("photo.jpg"))
                    if (depthInfo != null) add(landscapeView.loadTask("depth_map.jpg"))
                    if (parallaxInfo != null) add(landscapeView.loadTask("parallax_map.jpg"), true)
                    if (waterConfig != null) add(landscapeView.loadTask("water_mask.png"), true)
                }
            }).apply {
                name = "PhotoLoadTask.filesDownloadTask"
            }, false, "successive")
        }
        val name = landscapeInfo.manifest.name
        run {
            // create photo loader and task
            val loader = PixiTexture(landscapeView.renderer.gl, 2)
            val factory = PhotoTextureLoadTaskFactory(loader, info)
            factory.clearPixels = true
            loader.atlasEntry = factory
            val task = factory.build()

            // The factory's result is cast back so the finish step can read its mask copy.
            photoTask = task as PhotoTextureLoadTask
            // The mask must be kept so doFinish can copy it into maskData.
            task.keepPhotoMask = true

            loader.name = "photo, landscape.name=$name"
            add(task, false, "successive")
            photoLoader = loader
        }

        if (depthInfo != null) {
            // create depth loader and task
            val infoId = info.id
            // A view with an id reads an id-prefixed map file, e.g. id "a" gives
            // "a_depth_map.jpg".
            val fileName = if (infoId != null) "${infoId}_depth_map.jpg" else "depth_map.jpg"
            val loader = PixiTexture(landscapeView.renderer.gl, 2)
            val task = MapTextureTaskFactory(loader, landscapeInfo, fileName)
            add(task.build(), false, "successive")
            loader.atlasEntry = task
            loader.name = "depth, landscape.name=$name"
            depthLoader = loader
        }

        if (parallaxInfo != null) {
            // create parallax loader and task
            val infoId = info.id
            val fileName = if (infoId != null) "${infoId}_parallax_map.jpg" else "parallax_map.jpg"
            val loader = PixiTexture(landscapeView.renderer.gl, 2)
            val task = MapTextureTaskFactory(loader, landscapeInfo, fileName)
            // Kept so doFinish can check this optional task's error.
            parallaxTask = task.build()
            add(parallaxTask!!, true, "successive")
            loader.atlasEntry = task
            loader.name = "parallax, landscape.name=$name"
            parallaxLoader = loader
        }

        if (waterConfig != null) {
            val infoId = info.id
            val fileName = if (infoId != null) "${infoId}_water_mask.png" else "water_mask.png"
            val loader = PixiTexture(landscapeView.renderer.gl, 2)
            val task = MapTextureTaskFactory(loader, landscapeInfo, fileName)
            // The water mask is read as a single channel, which maskToRect relies on by indexing
            // one byte per pixel.
            task.channelCount = 1
            add(task.build(), true, "successive")
            loader.atlasEntry = task
            loader.name = "water mask, landscape.name=$name"
            waterMaskLoader = loader
        }
    }

    val depthLoaderValue: PixiTexture?
        get() {
            return depthLoader
        }

    /**
     * Scans rows from top and bottom, then columns from left and right, stopping at the first
     * non-zero byte. An all-zero mask leaves the full 0..1 rect. A mask one pixel high or wide
     * divides by zero. Example: on a 5x5 mask with non-zero pixels only in rows 1..3, y is 0.25
     * and height 0.5.
     */
    fun maskToRect(mask: PixelBitmap): Rect2 {
        // bounding box of the non-zero mask pixels, normalized to 0..1
        val data = checkNotNull(mask.pixels)
        var found = false
        var min = 0f
        var max = 1f
        var i = 0
        while (i < mask.height && !found) {
            for (k in 0 until mask.width) {
                if (data[k + i * mask.width] != 0.toByte()) {
                    min = i.toFloat() / (mask.height - 1)
                    found = true
                    break
                }
            }
            i++
        }
        i = mask.height - 1
        found = false
        while (i >= 0 && !found) {
            for (k in 0 until mask.width) {
                if (data[k + i * mask.width] != 0.toByte()) {
                    max = i.toFloat() / (mask.height - 1)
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
        while (i < mask.width && !found) {
            for (k in 0 until mask.height) {
                if (data[i + k * mask.width] != 0.toByte()) {
                    minX = i.toFloat() / (mask.width - 1)
                    found = true
                    break
                }
            }
            i++
        }
        i = mask.width - 1
        found = false
        while (i >= 0 && !found) {
            for (k in 0 until mask.height) {
                if (data[i + k * mask.width] != 0.toByte()) {
                    maxX = i.toFloat() / (mask.width - 1)
                    found = true
                    break
                }
            }
            i--
        }
        return Rect2(minX, min, maxX - minX, max - min)
    }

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
