/*
 * Loads one image file of a landscape on a background coroutine, turns it into a single-channel
 * bitmap and hands it to a PixiTexture as its source. startLoadTask keeps an inner ManualTask open
 * and runs loadFile. loadFile opens the landscape resources, decodes the image at a downsampling
 * factor and retries with twice that factor after each out-of-memory error. The result is posted
 * to the thread controller through scheduleCompletion or finishWithError, and doFinish moves the
 * sampled bitmap into the texture. The sampled bitmap and sample size are shared between the
 * worker and doFinish, and a retry runs the same path again.
 */
package landscape.photo

import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import app.image.PixelBitmap
import i18n.Strings
import resources.landscape.LandscapeResourceReader
import rs.lib.mp.RsError
import rs.lib.mp.pixi.DisplayNode
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo

class GrayscaleTextureLoadTask(
    private val texture: PixiTexture,
    private val landscapeInfo: LandscapeInfo,
    private val fileName: String
) : DisplayNode() {

    /**
     * Held open while the image loads; only scheduleCompletion marks it done.
     */
    private val loadTask = ManualTask()
    private var photoFile: LandscapeResourceReader? = null
    private var loadedBitmap: PixelBitmap? = null
    private var sampledBitmap: PixelBitmap? = null
    /**
     * Downsampling divisor for the current attempt; after a successful load it also becomes the
     * texture's filter level.
     */
    private var sampleSize = 0
    /**
     * Zero or less means the file's own sample size is used for the first attempt.
     */
    private var initialSampleSize = 0

    init {
        this.container = texture
        this.name = "LandscapeGrayscaleTextureLoadTask, url=${landscapeInfo.id}/$fileName"
        texture.name = this.name
        // Lets the user retry after an error; doRetry then runs startLoadTask again.
        userCanRetryAfterError = true
    }

    private fun scheduleCompletion() {
        // Once the controller is disposed nothing is posted, so the load task is never marked
        // done.
        if (threadController.isDisposed) {
            return
        }
        threadController.post {
            if (isCancelled || error != null) {
                clearSampledBitmap()
                clearLoadedBitmap()
                return@post
            }
            // The pending load counter drops by one only here or in finishWithError, and only
            // after the cancellation check.
            BuildFlags.pendingLoadCount = BuildFlags.pendingLoadCount + -1L
            loadTask.done()
        }
    }

    private fun loadBitmap(): PixelBitmap? {
        var pixmap: PixelBitmap? = null
        try {
            val file = photoFile ?: return null
            val bytes = file.readBytes(fileName) ?: return null
            pixmap = PixelBitmap()
            pixmap.load(bytes)
            // Both sides are divided by the same integer, e.g. a 4000 by 3000 image with sample
            // size 4 becomes 1000 by 750.
            pixmap.resize(pixmap.getWidth() / sampleSize, pixmap.getHeight() / sampleSize, 0)
            return pixmap
        } catch (e: RsError) {
            // An out-of-memory error raised after the bitmap exists frees the bitmap and is
            // reported, then rethrown so loadFile retries with a larger sample size. Every
            // other error propagates to the caller's catch.
            if (pixmap == null || e.id != "outOfMemory") {
                throw e
            }
            pixmap.clear()
            ErrorReporter.Debug.putString("landscapeId", landscapeInfo.id)
            ErrorReporter.Debug.report(e)
            throw e
        } finally {
            // The reader is closed after every attempt, whether it returned or threw.
            photoFile?.close()
        }
    }

    private fun clearLoadedBitmap() {
        loadedBitmap?.clear()
        loadedBitmap = null
    }

    private fun clearSampledBitmap() {
        sampledBitmap?.clear()
        sampledBitmap = null
    }

    fun setInitialSampleSize(sampleSize: Int) {
        this.initialSampleSize = sampleSize
    }

    private fun startLoadTask() {
        add(loadTask)
        loadTask.start()
        startNewCoroutineTask {
            loadFile()
        }
    }

    private fun loadFile() {
        val landscapeId = checkNotNull(landscapeInfo.id)
        photoFile = try {
            LandscapeResourceReader(landscapeInfo)
        } catch (e: RsError) {
            finishWithError(e.message)
            return
        }

        val file = photoFile!!
        if (!file.exists(fileName)) {
            finishWithError("File not found, name=$fileName")
            return
        }

        // Doubles the sample size after each out-of-memory failure
        sampleSize = if (initialSampleSize > 0) initialSampleSize else file.getSampleSize(fileName)
        // Example: starting at 2, repeated out-of-memory failures try 2, 4, 8 and 16; the next
        // doubling gives 32, which ends the loop and reports the error below.
        while (sampleSize <= 16) {
            try {
                loadedBitmap = loadBitmap()
                val bitmap = loadedBitmap
                if (bitmap == null) {
                    ErrorReporter.Debug.putString("landscapeId", landscapeId)
                    ErrorReporter.Debug.putString("fileName", fileName)
                    ErrorReporter.Debug.report(IllegalStateException("Can't load landscape image"))
                    finishWithError("Can't load landscape")
                    return
                }
                // An empty bitmap is reported together with the cancel and dispose state, and the
                // method then returns without posting any finish.
                if (bitmap.isEmpty()) {
                    ErrorReporter.Debug.putString("landscapeId", landscapeId)
                    ErrorReporter.Debug.putBoolean("cancelled", isCancelled)
                    ErrorReporter.Debug.putBoolean("disposed", isDisposed)
                    ErrorReporter.Debug.report(IllegalStateException("Bitmap recycled"))
                    return
                }
                // Format 5 is converted with toGrayscale; any other format keeps only channel 0.
                sampledBitmap = if (bitmap.getFormat() == 5) {
                    bitmap.toGrayscale()
                } else {
                    bitmap.extractChannel(0)
                }
                break
            } catch (e: RsError) {
                if (e.id != "outOfMemory") {
                    finishWithError(e.message)
                }
            } finally {
                // The full-size decoded bitmap is freed on every pass, so only the single-channel
                // copy survives.
                clearLoadedBitmap()
            }
            sampleSize *= 2
        }

        if (sampleSize > 16) {
            finishWithError("Sample size greater than 16")
        } else {
            scheduleCompletion()
        }
    }

    /**
     * Posted to the thread controller like scheduleCompletion; a task that is already cancelled or
     * failed only frees its bitmaps instead of finishing again.
     */
    private fun finishWithError(error: String?) {
        threadController.post {
            if (isCancelled || this.error != null) {
                clearSampledBitmap()
                clearLoadedBitmap()
                return@post
            }
            BuildFlags.pendingLoadCount = BuildFlags.pendingLoadCount + -1L
            errorFinish(RsError("error", Strings.translate("Landscape load error"), error))
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Ownership of the sampled bitmap passes to the texture, which is why the field is
        // cleared; nothing is applied when the task was cancelled or failed.
        val bitmap = sampledBitmap ?: return
        if (isCancelled || this.error != null) {
            return
        }
        texture.source = bitmap
        texture.filterLevel = sampleSize
        sampledBitmap = null
    }

    override fun doInit() {
        startLoadTask()
    }

    override fun doRetry(e: Boolean) {
        startLoadTask()
    }

    /**
     * Creates tasks for the same texture and file with the sample size set here; the default 0
     * lets each task read the size from the file.
     */
    class Factory(
        private val texture: PixiTexture,
        private val landscapeInfo: LandscapeInfo,
        private val fileName: String
    ) : DisplayNode.Factory() {
        private var sampleSize = 0

        override fun create(): DisplayNode {
            return GrayscaleTextureLoadTask(texture, landscapeInfo, fileName).apply {
                setInitialSampleSize(sampleSize)
            }
        }

        fun setSampleSize(sampleSize: Int) {
            this.sampleSize = sampleSize
        }
    }
}
