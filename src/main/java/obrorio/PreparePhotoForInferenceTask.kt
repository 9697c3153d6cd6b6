/*
 * Turns an image stream into a JPEG whose longer side is at most maxSize, turned upright according
 * to its EXIF rotation. It reads all the bytes and reads the dimensions without decoding the
 * pixels. It then decodes with subsampling plus an exact final scale when needed, rotates, and
 * compresses at quality 70 into jpegBytes. jpegBytes stays null if the stream cannot be opened,
 * decoding yields no bitmap, or compression fails.
 */
package obrorio

import system.AppHolder
import core.Logger
import imagesource.ImageStreamProvider
import exif.ExifRotationReader
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import core.Clock
import core.Log
import photo.PhotoProcessor
import rs.lib.mp.task.AsyncTask
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

class PreparePhotoForInferenceTask(private val imageStreamProvider: ImageStreamProvider, private val maxSize: Int) : AsyncTask(Clock.workerThread()) {
    private val context: Context = AppHolder.get().context
    var jpegBytes: ByteArray? = null
        private set

    override fun doRun() {
        val stream = try {
            imageStreamProvider.open()
        } catch (e: Exception) {
            Log.logException(e)
            return
        }
        val bytes = checkNotNull(stream).readBytes()
        stream.close()

        var bitmap: Bitmap? = null
        val options = BitmapFactory.Options()
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

        Logger.info("PreparePhotoForInferenceTask", "run: source=${options.outWidth}x${options.outHeight}, maxSize=$maxSize")

        // Example: a 4000x3000 source with maxSize 1000 gives ratio 4.0, so a sample size derived
        // from 4 is requested, and any size still above maxSize is scaled down below.
        val ratio = max(options.outWidth.toFloat(), options.outHeight.toFloat()) / maxSize
        if (ratio > 1) {
            options.inJustDecodeBounds = false
            options.inSampleSize = PhotoProcessor.calcSampleSize(floor(ratio).roundToInt(), false)
            var img = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            // Subsampling can still leave the image above maxSize, so it is scaled exactly so that
            // the longer side equals maxSize.
            if (img.width > maxSize || img.height > maxSize) {
                val scale = maxSize.toFloat() / max(img.width, img.height)
                val scaledImg = Bitmap.createScaledBitmap(img, (img.width * scale).roundToInt(), (img.height * scale).roundToInt(), false)
                img.recycle()
                img = scaledImg
            }
            bitmap = img
        }
        else {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options())
        }
        if (bitmap == null) return
        // EXIF is read from the original bytes, because the decoded bitmap carries no orientation.
        val inputStream = ByteArrayInputStream(bytes)
        val rotation = ExifRotationReader.readRotation(inputStream)
        inputStream.close()
        Logger.info("PreparePhotoForInferenceTask", "run: rotation=$rotation")

        if (rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            bitmap.recycle()
            bitmap = rotatedBitmap
        }
        val os = ByteArrayOutputStream()
        // jpegBytes is only set when compress reports success.
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os)) {
            Logger.info("PreparePhotoForInferenceTask", "run: result ${bitmap.width}x${bitmap.height}")
            val imageBytes = os.toByteArray()
            jpegBytes = imageBytes
        }
        bitmap.recycle()
    }

}
