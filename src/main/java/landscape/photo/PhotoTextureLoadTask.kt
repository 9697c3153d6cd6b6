/*
 * Loads a landscape view's photo and optional mask from the landscape's resources, combines them
 * into one bitmap and, on finish, hands it to the PixiTexture held as the container. doInit()
 * checks the thread and runs loadPhotos() through startNewCoroutineTask, and doRetry() runs it
 * again. loadPhotos() decodes with a sample size that doubles on out-of-memory errors, masks the
 * photo with renderMaskedBitmap() and calls scheduleRelease(); failures go through reportError(),
 * which posts errorFinish() to the thread controller. doFinish() moves the bitmap into the
 * texture, and the factory gives night view tasks a fill color of 0.
 */
package landscape.photo

import i18n.Strings
import app.image.PixelBitmap
import rs.lib.mp.RsError
import rs.lib.mp.pixi.DisplayNode
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.task.TaskEvent
import resources.landscape.LandscapeResourceReader
import app.bridge.ErrorReporter
import log.Log2
import app.bridge.BuildFlags
import yo.lib.mp.model.landscape.LandscapeViewInfo

class PhotoTextureLoadTask(
    texture: PixiTexture,
    private val landscapeViewInfo: LandscapeViewInfo
) : DisplayNode() {
    
    /**
     * When true, a grayscale copy of the blurred but not yet inverted mask is kept for
     * getMaskCopy().
     */
    var keepPhotoMask = false
    /**
     * Owned by this task until doFinish() passes it to the texture; cleared by recycleBitmap() on
     * failure.
     */
    private var photoBitmap: PixelBitmap? = null
    private var maskCopy: PixelBitmap? = null
    /**
     * Set only by the factory; when true, the first getWidth() times getChannels() pixel entries
     * are zeroed after loading.
     */
    private var clearPixels = false
    private var photoFile: LandscapeResourceReader? = null
    /**
     * Sample size of the photo decode, later used as the texture's filterLevel; loading fails if
     * it ends above 16.
     */
    private var sampleSize = 0
    /**
     * Color passed to setTransparentColor() after masking.
     */
    var fillColor: Long = 0xffffffL

    init {
        container = texture
        name = "PhotoTextureLoadTask, url=" + landscapeViewInfo.landscapeInfo.id
        texture.name = name
        isUserCanRetryAfterError = true
    }

    /**
     * Runs on the thread controller's thread, posting itself there when called from elsewhere.
     * Decrements the pending load count and frees the bitmap if the task has already finished
     * without success.
     */
    private fun scheduleRelease() {
        if (threadController.isCurrentThread) {
            BuildFlags.pendingLoadCount--
            if (isFinished && !this.isSuccess) {
                Log2.debug("release bitmap because disposing and not-success")
                this.recycleBitmap()
            }
        } else {
            threadController.post {
                BuildFlags.pendingLoadCount--
                if (this@PhotoTextureLoadTask.isFinished && (!this@PhotoTextureLoadTask.isSuccess || this@PhotoTextureLoadTask.isCancelled || this@PhotoTextureLoadTask.error != null)) {
                    Log2.debug("release bitmap because not-success")
                    this@PhotoTextureLoadTask.recycleBitmap()
                }
            }
        }
    }

    /**
     * Reads and decodes one file at the given sample size, returning null when there is no reader
     * or no bytes for the name. Out-of-memory errors clear the partial bitmap and rethrow so
     * loadPhotos() can retry; other errors also delete the cached file first. The reader is closed
     * in every case.
     */
    @Throws(RsError::class)
    private fun decodePhoto(fileName: String, sampleSize: Int): PixelBitmap? {
        var bitmap: PixelBitmap? = null
        val file = photoFile ?: return null
        try {
            return try {
                val decode = file.readBytes(fileName) ?: return null
                bitmap = PixelBitmap()
                bitmap.load(decode, sampleSize)
                bitmap
            } catch (e: RsError) {
                if (e.id == "outOfMemory") {
                    bitmap?.clear()
                    throw e
                }
                bitmap?.clear()
                file.deleteCachedFile()
                throw e
            }
        } finally {
            file.close()
        }
    }

    private fun recycleBitmap() {
        val bmp = photoBitmap
        if (bmp != null) {
            bmp.clear()
            photoBitmap = null
        }
    }

    /**
     * Resizes the mask to the photo, optionally blurs it, inverts it and copies its channel 3 into
     * the photo's channel 3, then clears the mask. With outline blur required, a copy scaled by 2
     * is blended with the photo and returned, and the original photo is cleared.
     */
    private fun renderMaskedBitmap(bitmap: PixelBitmap, mask: PixelBitmap): PixelBitmap {
        val localPath = landscapeViewInfo.landscapeInfo.localPath
        if (!(bitmap.getWidth() > 0 && bitmap.getHeight() > 0)) {
            error("Unexpected bitmap dimensions, width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight() + ", landscapeLocalPath=" + localPath)
        }
        mask.resize(bitmap.getWidth(), bitmap.getHeight(), 0)
        val maskBlurRadius = landscapeViewInfo.manifest.maskBlurRadius
        if (!maskBlurRadius.isNaN() && maskBlurRadius > 0.0f) {
            // E.g. maskBlurRadius 0.5 gives 0.5 * 24 + 1 = 13, passed as an Int.
            val f = (maskBlurRadius * 24.0f) + 1.0f
            val maskBlurScale = landscapeViewInfo.manifest.maskBlurScale
            Log2.debug("PhotoTextureLoadTask.renderLandscapeBitmap() blurRadius=" + f + ", scale=" + maskBlurScale)
            mask.gaussianBlur(f.toInt(), maskBlurScale, 3)
        }
        // Copied before invert(), so the kept mask is not inverted.
        if (this.keepPhotoMask) {
            maskCopy = mask.toGrayscale()
        }
        mask.invert()
        bitmap.copyChannel(mask, 3, 3)
        mask.clear()
        if (!landscapeViewInfo.manifest.isOutlineBlurRequired) {
            return bitmap
        }
        val copy = bitmap.copy()
        copy.scale(2.0f)
        copy.blend(bitmap, 1)
        bitmap.clear()
        return copy
    }

    /**
     * Builds file names from the view id: id x gives x_photo.jpg and x_mask.png, and a null id
     * gives photo.jpg and mask.png.
     */
    private fun loadPhotos() {
        val id = landscapeViewInfo.id
        val photoFileName: String
        val maskFileName: String
        if (id != null) {
            photoFileName = id + "_photo.jpg"
            maskFileName = id + "_mask.png"
        } else {
            photoFileName = "photo.jpg"
            maskFileName = "mask.png"
        }
        val file: LandscapeResourceReader
        try {
            // A reader that cannot be opened ends the task with an error.
            file = LandscapeResourceReader(landscapeViewInfo.landscapeInfo)
            photoFile = file
        } catch (e: RsError) {
            this.reportError(e.message)
            return
        }
        sampleSize = file.getSampleSize(photoFileName)
        var maskBitmap: PixelBitmap? = null
        // Retry with a doubled sample size while decoding runs out of memory
        while (true) {
            // E.g. starting at 4, repeated out-of-memory errors try 8 and then 16; the next
            // doubling to 32 leaves the loop and is reported below.
            if (sampleSize <= 16) {
                try {
                    photoBitmap = decodePhoto(photoFileName, sampleSize)
                    val bitmap = photoBitmap ?: run {
                        ErrorReporter.reportException(IllegalStateException("Can't load bitmap"))
                        this.reportError("Can't load landscape")
                        return
                    }
                    // The mask's sample size is chosen for the decoded photo's dimensions; a
                    // missing mask leaves the photo unmasked and without setTransparentColor().
                    val mask = decodePhoto(maskFileName, file.getSampleSizeFor(maskFileName, bitmap.getWidth(), bitmap.getHeight()))
                    maskBitmap = mask
                    if (mask != null) {
                        Log2.debug("Photo w=" + bitmap.getWidth() + " h=" + bitmap.getHeight())
                        Log2.debug("Mask w=" + mask.getWidth() + " h=" + mask.getHeight())
                        val maskedBitmap = renderMaskedBitmap(bitmap, mask)
                        maskedBitmap.setTransparentColor(this.fillColor)
                        photoBitmap = maskedBitmap
                    }
                    break
                } catch (e: RsError) {
                    if (e.id == "outOfMemory") {
                        photoBitmap?.clear()
                        maskBitmap?.clear()
                        sampleSize *= 2
                    } else {
                        this.reportError(e.message)
                        return
                    }
                }
            } else {
                break
            }
        }
        if (this.sampleSize > 16) {
            this.reportError("Sample size greater than 16")
            return
        }
        val pixelBitmap = photoBitmap
        if (pixelBitmap == null) {
            ErrorReporter.setInt("sampleSize", sampleSize)
            error("photo is null")
        }
        if (this.clearPixels) {
            val pixels = pixelBitmap.getPixels() ?: error("Required value was null.")
            val width = pixelBitmap.getWidth() * pixelBitmap.getChannels()
            for (i in 0 until width) {
                pixels[i] = 0
            }
        }
        scheduleRelease()
    }

    /**
     * Posted to the thread controller so errorFinish() and the bitmap release run there; it also
     * decrements the pending load count.
     */
    private fun reportError(details: String?) {
        threadController.post {
            BuildFlags.pendingLoadCount--
            errorFinish(RsError("error", Strings.translate("Landscape load error"), details))
            recycleBitmap()
        }
    }

    fun getMaskCopy(): PixelBitmap? {
        return maskCopy
    }

    /**
     * Only a successful, non-cancelled load passes its bitmap on; nulling photoBitmap afterwards
     * hands it to the texture so recycleBitmap() no longer clears it.
     */
    override fun doFinish(taskEvent: TaskEvent) {
        super.doFinish(taskEvent)
        if (this.photoBitmap == null || isCancelled || this.error != null) {
            return
        }
        val photoTexture = container as PixiTexture
        val pixelBitmap = photoBitmap ?: error("Required value was null.")
        photoTexture.source = pixelBitmap
        photoTexture.filterLevel = sampleSize
        this.photoBitmap = null
    }

    /**
     * Must be called on the renderer's thread; the loading runs in the new coroutine task.
     */
    override fun doInit() {
        requireContainer().manager.renderer.threadController.checkThread()
        startNewCoroutineTask {
            this@PhotoTextureLoadTask.loadPhotos()
        }
    }

    /**
     * Reached because the init block sets isUserCanRetryAfterError.
     */
    override fun doRetry(z: Boolean) {
        startNewCoroutineTask {
            this@PhotoTextureLoadTask.loadPhotos()
        }
    }

    /**
     * Creates one task per call for the same texture and view info, copying its clearPixels
     * setting into each task.
     */
    class PhotoTextureLoadTaskFactory(
        private val texture: PixiTexture,
        private val landscapeViewInfo: LandscapeViewInfo
    ) : DisplayNode.Factory() {
        private var clearPixels = false
        override fun create(): DisplayNode {
            PhotoTextureLoadTask(texture, landscapeViewInfo).let { task ->
                if (LandscapeViewInfo.ID_NIGHT == landscapeViewInfo.id) {
                    task.fillColor = 0L
                }
                task.clearPixels = this.clearPixels
                return task
            }
        }

        fun setClearPixels(clearPixels: Boolean) {
            this.clearPixels = clearPixels
        }
    }

    companion object PhotoTextureLoadTaskCompanion
}
