package detection

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import core.AppContext
import imagesource.ImageStreamProvider
import landscape.photo2.PhotoData
import maskmodel.DetectionRequest
import maskmodel.MaskInfo
import obrorio.ObroRioInferenceServerTask
import obrorio.PreparePhotoForInferenceTask
import rs.lib.mp.task.Task2

/**
 * Finds the sky of [photoData]'s photo on the sky-mask server: the photo is made small and
 * uploaded (or, with a [request], the server's job is asked for again), and the mask that comes
 * back becomes the photo's mask, at the photo's size. [result] is that mask; on failure the
 * error says why.
 */
class DetectionTask(private val photoData: PhotoData, private val request: DetectionRequest?) : Task2() {
    var result: Bitmap? = null
        private set

    /** The server's last status of the job, null before it answered. */
    var maskInfo: MaskInfo? = null
        private set

    private var current: Task2? = null

    override fun getError(): DetectionError? = super.getError() as? DetectionError

    override fun doStart() {
        if (request != null) {
            infer(ObroRioInferenceServerTask(request))
            return
        }
        val uri = checkNotNull(photoData.sourceUri ?: photoData.uri)
        val context: Context = AppContext.get()
        val prepare = PreparePhotoForInferenceTask(ImageStreamProvider { context.contentResolver.openInputStream(uri) }, MAX_SIZE)
        prepare.onFinishSignal.addOnce {
            if (isFinished) return@addOnce
            val bytes = prepare.jpegBytes
            if (bytes == null) {
                errorFinish(DetectionError("photoError", null))
            } else {
                infer(ObroRioInferenceServerTask(bytes))
            }
        }
        current = prepare
        prepare.start()
    }

    private fun infer(task: ObroRioInferenceServerTask) {
        task.onFinishSignal.addOnce {
            if (isFinished) return@addOnce
            maskInfo = task.status
            val bytes = task.mask
            val error = task.error
            if (bytes != null) {
                onMask(bytes)
            } else if (error?.id == "inferenceError") {
                errorFinish(DetectionError(error.id, error.userMessage ?: "unknown_error"))
            } else {
                errorFinish(DetectionError(error?.id ?: "error", null))
            }
        }
        current = task
        task.start()
    }

    private fun onMask(bytes: ByteArray) {
        val photo = photoData.photoBitmap
        var mask = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (mask == null || photo == null) {
            errorFinish(DetectionError("maskDownloadError", null))
            return
        }
        if (mask.width != photo.width || mask.height != photo.height) {
            mask = Bitmap.createScaledBitmap(mask, photo.width, photo.height, true)
        }
        photoData.maskBytes = bytes
        photoData.maskBitmap = mask
        result = mask
        done()
    }

    override fun doCancel() {
        current?.cancel()
    }

    companion object {
        /** The longest side of the photo sent to the server. */
        const val MAX_SIZE = 1024
    }
}
