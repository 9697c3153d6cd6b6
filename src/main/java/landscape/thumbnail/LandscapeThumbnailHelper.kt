/*
 * Builds small bitmaps from the photo.jpg entry of a landscape zip archive and saves them as JPEG
 * files. createThumbnail copies the uri and target size into fields. loadPhotoFromArchive reads
 * those fields, then either streams a content archive into a temp file for decodeThumbnail or
 * opens a file archive with ZipFile for decodeFromZipEntry, and stores the result in
 * decodedBitmap. Both decoders read the image bounds first, pick a power-of-two sample size,
 * decode, crop with ThumbnailUtils and apply the EXIF orientation. createThumbnail then applies
 * the manifest's default view rotation, compresses to the target path and recycles the field.
 */
package landscape.thumbnail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.net.Uri
import app.device.IoUtils
import content.ContentStreams
import system.AppHolder
import core.Logger
import app.bridge.ErrorReporter
import imaging.OrientationFixer
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import photo.PhotoProcessor
import provider.FileStreamProvider
import provider.StreamProvider
import provider.UriStreamProvider
import rs.lib.mp.file.FileIo
import util.Check
import display.DensityUtils
import util.ExifReader
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeThumbnailHelper {
    private val context = AppHolder.get().context
    private val storage = PhotoProcessor(this.context)
    /**
     * Result of the last loadPhotoFromArchive run; createThumbnail reads it and recycleBitmap
     * releases and nulls it.
     */
    private var decodedBitmap: Bitmap? = null
    /**
     * These three fields are inputs that createThumbnail sets and loadPhotoFromArchive reads, so
     * they must be set before that method runs.
     */
    private var thumbWidth = 0
    private var thumbHeight = 0
    private var uri: Uri? = null

    companion object {
        // Rewinds the stream, or reopens the zip entry when the stream cannot be reset
        private fun resetOrReopenStream(
            inputStream: InputStream,
            zipFile: ZipFile,
            entry: ZipEntry
        ): InputStream {
            try {
                inputStream.reset()
                return inputStream
            } catch (e: IOException) {
                // The old stream is closed before a fresh one is opened, so callers must continue
                // with the returned stream, not the argument.
                IoUtils.closeQuietly(inputStream)
                return zipFile.getInputStream(entry)
            }
        }

        /**
         * Rounds a positive ratio up to the next power of two, which is how BitmapFactory treats
         * inSampleSize: 3 gives log2 3 ≈ 1.58, ceil 2, result 4; 5 gives 8. Zero or negative input
         * yields 1, meaning no downsampling.
         */
        fun calculateSampleSize(sampleSize: Int): Int {
            if (sampleSize <= 0) {
                return 1
            }
            return Math.pow(2.0, Math.ceil(Math.log(sampleSize.toDouble()) / Math.log(2.0))).toInt()
        }

        /**
         * Decodes one zip entry into a thumbnail of the requested box with its EXIF orientation
         * applied. Returns null when the image cannot be decoded or the crop comes back recycled,
         * and rethrows an OutOfMemoryError during decoding as IOException.
         */
        fun decodeFromZipEntry(
            zipFile: ZipFile,
            zipEntry: ZipEntry,
            thumbWidth: Int,
            thumbHeight: Int
        ): Bitmap? {
            var inputStream = zipFile.getInputStream(zipEntry)
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            if (!inputStream.markSupported()) {
                inputStream = BufferedInputStream(inputStream)
            }
            // Marks up to 1 MiB so the bounds pass can be rewound; if the header read runs past
            // that, reset throws and resetOrReopenStream opens the entry again.
            inputStream.mark(1048576)
            BitmapFactory.decodeStream(inputStream, null, options)
            val appContext = AppHolder.get().context
            val screenSize = DensityUtils.screenSize(appContext)
            val screenWidth = screenSize[0]
            val screenHeight = screenSize[1]
            val width = options.outWidth
            val height = options.outHeight
            val decodeOptions = BitmapFactory.Options()
            // Integer ratio of the image's longer side to the screen's shorter side: a 4000x3000
            // photo on a 1080x1920 screen gives floor(3.70) = 3, sampled at 4; an image smaller
            // than the screen gives 0 and so 1.
            val sampleSize =
                Math.round(Math.floor((maxOf(width, height).toFloat() / minOf(screenWidth, screenHeight)).toDouble()))
                    .toInt()
            decodeOptions.inSampleSize = calculateSampleSize(sampleSize)
            val stream = resetOrReopenStream(inputStream, zipFile, zipEntry)
            val decodedBitmap = try {
                BitmapFactory.decodeStream(stream, null, decodeOptions)
            } catch (e: OutOfMemoryError) {
                throw IOException("Unable decode image")
            }
            if (decodedBitmap == null) {
                return null
            }
            // Rewound again because the pixel decode consumed the stream and the EXIF reader needs
            // the file from its start.
            val zipStream = resetOrReopenStream(stream, zipFile, zipEntry)
            val orientation = ExifReader.readOrientation(zipStream)
            // Orientation in degrees: 90 and 270 give odd quotients and swap the box, while 0 and
            // 180 keep it, so the crop is sized for the pixels as stored before fixOrientation
            // turns them.
            val isRotated = orientation / 90 % 2 != 0
            val thumbW = if (isRotated) thumbHeight else thumbWidth
            val thumbH = if (isRotated) thumbWidth else thumbHeight
            val thumbBitmap = ThumbnailUtils.extractThumbnail(decodedBitmap, thumbW, thumbH)
            // The full-size decode is released as soon as the crop exists, since only the
            // thumbnail is returned.
            decodedBitmap.recycle()
            Check.check(!thumbBitmap.isRecycled, "thumb is recycled!")
            if (thumbBitmap.isRecycled) {
                Logger.debug("thumb is recycled!")
                return null
            }
            // Rewinds or reopens the current stream only to get a handle, which is then closed.
            IoUtils.closeQuietly(resetOrReopenStream(zipStream, zipFile, zipEntry))
            return OrientationFixer.fixOrientation(thumbBitmap, orientation)
        }
    }

    /**
     * Returns the existing file untouched when the path is already taken, so a saved thumbnail is
     * not regenerated. Otherwise returns null when nothing was decoded, and the file after the
     * write attempt even when saving logged an IOException.
     */
    fun createThumbnail(
        uri: Uri,
        landscapeInfo: LandscapeInfo,
        thumbWidth: Int,
        thumbHeight: Int,
        thumbnailPath: String
    ): File? {
        // Must come before loadPhotoFromArchive, which reads these fields instead of taking
        // parameters.
        this.thumbWidth = thumbWidth
        this.thumbHeight = thumbHeight
        this.uri = uri
        val outFile = File(thumbnailPath)
        (outFile.parentFile ?: error("Required value was null.")).mkdirs()
        if (outFile.exists()) {
            return outFile
        }
        loadPhotoFromArchive()
        // Success is judged by decodedBitmap alone: a null field, whether from an error or a
        // missing photo.jpg, returns null.
        var bitmap = this.decodedBitmap ?: return null
        val view = landscapeInfo.manifest.defaultView
        // Manifest rotation in degrees: 90 turns a 200x120 bitmap into 120x200. The unrotated
        // source is recycled once the rotated copy exists.
        if (view.rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(view.rotation.toFloat())
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            bitmap.recycle()
            bitmap = rotatedBitmap
        }
        try {
            val stream = FileOutputStream(outFile)
            // Saved as JPEG at quality 80.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            stream.flush()
            stream.close()
        } catch (e: IOException) {
            Logger.warning("LandscapeThumbnailHelper", "doInBackground: saving thumbnail error: " + e)
            e.printStackTrace()
        }
        recycleBitmap()
        return outFile
    }

    /**
     * Opens the provider three times (bounds, pixels, EXIF), so every openStream call must yield a
     * fresh stream from the start, as a FileStreamProvider over a file does. Decode and EXIF
     * failures surface as IOException.
     */
    @Throws(IOException::class)
    fun decodeThumbnail(
        streamProvider: StreamProvider,
        thumbWidth: Int,
        thumbHeight: Int
    ): Bitmap? {
        var inputStream = streamProvider.openStream() ?: error("Required value was null.")
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        if (!inputStream.markSupported()) {
            inputStream = BufferedInputStream(inputStream)
        }
        inputStream.mark(1048576)
        var decodedBitmap: Bitmap? = null
        BitmapFactory.decodeStream(inputStream, null, options)
        IoUtils.closeQuietly(inputStream)
        val appContext = AppHolder.get().context
        val screenSize = DensityUtils.screenSize(appContext)
        val screenWidth = screenSize[0]
        val screenHeight = screenSize[1]
        val width = options.outWidth
        val height = options.outHeight
        val decodeOptions = BitmapFactory.Options()
        // Same sample-size rule as decodeFromZipEntry.
        val sampleSize =
            Math.round(Math.floor((maxOf(width, height).toFloat() / minOf(screenWidth, screenHeight)).toDouble()))
                .toInt()
        decodeOptions.inSampleSize = calculateSampleSize(sampleSize)
        val decodeStream = streamProvider.openStream()
        try {
            decodedBitmap = BitmapFactory.decodeStream(decodeStream, null, decodeOptions)
            IoUtils.closeQuietly(decodeStream)
        } catch (e: OutOfMemoryError) {
            decodedBitmap?.recycle()
            throw IOException("Unable decode image")
        }
        if (decodedBitmap == null) {
            return null
        }
        val exifStream = streamProvider.openStream()
        val orientation = try {
            ExifReader.readOrientation(exifStream)
        } catch (e2: RuntimeException) {
            ErrorReporter.Debug.report(e2)
            throw IOException("Error getting exif attributes", e2)
        }
        val isRotated = orientation / 90 % 2 != 0
        val thumbW = if (isRotated) thumbHeight else thumbWidth
        val thumbH = if (isRotated) thumbWidth else thumbHeight
        val thumbBitmap = ThumbnailUtils.extractThumbnail(decodedBitmap, thumbW, thumbH)
        decodedBitmap.recycle()
        Check.check(!thumbBitmap.isRecycled, "thumb is recycled!")
        if (thumbBitmap.isRecycled) {
            Logger.debug("thumb is recycled!")
            return null
        }
        IoUtils.closeQuietly(exifStream)
        return OrientationFixer.fixOrientation(thumbBitmap, orientation)
    }

    /**
     * Finds the first photo.jpg entry and stores its thumbnail in decodedBitmap. Returns false on
     * IOException, with the field recycled and cleared, or when a content stream cannot be opened.
     * Returns true otherwise, including when no such entry exists.
     */
    private fun loadPhotoFromArchive(): Boolean {
        val uri = this.uri ?: error("Required value was null.")
        // Content URIs give only a sequential stream, so the archive is scanned with
        // ZipInputStream rather than opened as a ZipFile.
        if (uri.scheme == "content") {
            var zipStream: ZipInputStream? = null
            try {
                val inputStream = ContentStreams.openStream(this.context, uri)
                if (inputStream == null) {
                    return false
                }
                zipStream = ZipInputStream(inputStream)
                while (true) {
                    val entry = zipStream.nextEntry ?: break
                    if (entry.name == "photo.jpg") {
                        // The entry is copied to a cache file named from the URI's hash because
                        // decodeThumbnail must reopen its source three times.
                        val tempFile = copyToTempFile(
                            UriStreamProvider(this.context, uri, "photo.jpg"),
                            Integer.toHexString(uri.hashCode())
                        )
                        decodedBitmap = decodeThumbnail(FileStreamProvider(tempFile), this.thumbWidth, this.thumbHeight)
                        tempFile.delete()
                    }
                    if (decodedBitmap != null) {
                        break
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                recycleBitmap()
                return false
            } finally {
                IoUtils.closeQuietly(zipStream)
            }
            return true
        }
        var zipFile: ZipFile? = null
        try {
            // File URIs become plain paths by stripping the scheme so ZipFile can open the archive
            // for random access.
            val path = uri.toString().replace("file://", "")
            zipFile = ZipFile(path)
            val entries = zipFile.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (entry.name == "photo.jpg") {
                    decodedBitmap = decodeFromZipEntry(zipFile, entry, this.thumbWidth, this.thumbHeight)
                }
                if (decodedBitmap != null) {
                    break
                }
            }
        } catch (e2: IOException) {
            e2.printStackTrace()
            recycleBitmap()
            return false
        } finally {
            IoUtils.closeQuietly(zipFile)
        }
        return true
    }

    /**
     * Releases the pixels and nulls the field so later code never sees a recycled bitmap.
     */
    private fun recycleBitmap() {
        val bitmap = this.decodedBitmap
        if (bitmap != null) {
            bitmap.recycle()
            this.decodedBitmap = null
        }
    }

    @kotlin.jvm.Throws(IOException::class)
    private fun copyToTempFile(provider: StreamProvider, fileName: String): File {
        val context = this.context
        val outputFile = File.createTempFile(fileName, "_photo.tmp", context.cacheDir)
        if (outputFile.exists() && !outputFile.delete()) {
            throw IOException("Failed to delete temp file " + outputFile.absolutePath)
        }
        val fileStream = FileOutputStream(outputFile)
        val inputStream = provider.openStream() ?: error("Required value was null.")
        FileIo.copy(inputStream, fileStream)
        fileStream.close()
        inputStream.close()
        outputFile.deleteOnExit()
        return outputFile
    }
}
