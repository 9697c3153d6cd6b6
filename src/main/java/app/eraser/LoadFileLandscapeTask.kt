/*
 * Loads a landscape's photo and optional mask into bitmaps on a background task. The source can be
 * a content URI holding a zip, an assets folder, or a local path that is either a zip file or a
 * folder. doRun first runs openFile, which sets zipFile or localDir so that openStream can find
 * entries. It then runs loadSampleSize, and after that loads the photo and then the mask. When
 * decoding runs out of memory, sampleSize doubles and both bitmaps are loaded again, up to a
 * sample size of 16.
 */
package app.eraser

import imaging.OrientationFixer
import core.AppContext
import core.Clock
import app.bridge.ErrorReporter
import app.device.DeviceUtils
import app.device.StreamUtils
import i18n.Strings
import util.Check
import display.DensityUtils
import util.ExifReader
import math.FloatRounding
import math.IntMath
import app.thread.ThreadUtils
import android.graphics.Bitmap
import rs.lib.mp.RsError
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.file.FileIo
import rs.lib.mp.task.AsyncTask
import system.AppHolder
import core.Logger
import display.ScreenInfo
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Errors are reported through errorFinishThreadSafe, and each step sets isLoadFailed so that doRun
 * stops before the next step.
 */
class LoadFileLandscapeTask(viewInfo: LandscapeViewInfo) : AsyncTask(Clock.getThreadController()) {
    /**
     * This is the decoded photo with its orientation already corrected; it stays null when loading
     * fails or the task is cancelled.
     */
    var photoBitmap: Bitmap? = null
        private set
    /**
     * This holds the mask scaled or sampled to match photoBitmap. It is null when the landscape
     * has no mask file or the mask could not be decoded.
     */
    var maskBitmap: Bitmap? = null
        private set
    /**
     * This is set only when the local path is a regular file, and doRun closes it in its finally
     * block.
     */
    private var zipFile: ZipFile? = null
    /**
     * This is set only when the local path is not a regular file; openStream then resolves entry
     * names inside this folder.
     */
    private var localDir: File? = null
    private val viewInfo: LandscapeViewInfo = viewInfo
    /**
     * This is the BitmapFactory inSampleSize used for the photo; doRun doubles it after each
     * out-of-memory failure.
     */
    private var sampleSize: Int = 1
    private var isLoadFailed: Boolean = false

    private var eventSource: ValueEvent<Any?> = ValueEvent<Any?>(null)

    /**
     * This does nothing for content and assets landscapes, because openStream reads those directly
     * from their id or path.
     */
    private fun openFile() {
        try {
            if (!isContentLandscape() && !isAssetsLandscape()) {
                // the local path is either a zip file or a folder
                val content = File(checkNotNull(getLandscapeInfo().localPath))
                // A regular file is treated as a zip archive, and anything else at the path is
                // used as a folder.
                if (content.isFile) {
                    if (!content.exists()) {
                        isLoadFailed = true
                        errorFinishThreadSafe(RsError("error", "file NOT found " + getLandscapeInfo().localPath))
                        return
                    }
                    zipFile = ZipFile(content.absolutePath)
                } else {
                    localDir = content
                }
            }
        } catch (e: java.io.FileNotFoundException) {
            isLoadFailed = true
            errorFinishThreadSafe(RsError("error", Strings.get("Error"), e.message))
            return
        } catch (e: java.io.IOException) {
            isLoadFailed = true
            errorFinishThreadSafe(RsError("error", Strings.get("Error"), e.message))
            return
        }
    }

    private fun getLandscapeInfo(): LandscapeInfo {
        return viewInfo.landscapeInfo
    }

    private fun isAssetsLandscape(): Boolean {
        return LandscapeInfo.isAssetsUrl(getLandscapeInfo().id)
    }

    private fun isContentLandscape(): Boolean {
        return LandscapeInfo.isContentUrl(getLandscapeInfo().id)
    }

    /**
     * This decodes only the photo's bounds, so the sample size is known before any pixels are
     * allocated.
     */
    private fun loadSampleSize() {
        sampleSize = 1
        var stream: java.io.InputStream? = null
        try {
            // When the view has an id, entry names get that id and an underscore as a prefix, for
            // example "v1_photo.jpg".
            var fileName = "photo.jpg"
            val viewId = viewInfo.id
            if (viewId != null) {
                fileName = viewId + "_" + fileName
            }
            stream = openStream(fileName)
            if (stream == null) {
                isLoadFailed = true
                errorFinishThreadSafe(RsError("error", "Can't open " + fileName))
                return
            }
            val options = android.graphics.BitmapFactory.Options()
            options.inJustDecodeBounds = true
            android.graphics.BitmapFactory.decodeStream(stream, null, options)
            val screenWidth = ScreenInfo.getScreenRealWidth()
            val screenHeight = ScreenInfo.getScreenRealHeight()
            // Only the photo width is compared with the longer screen side. For example, width
            // 6000 against a 1080x2340 screen gives 6000/2340 = 2.56, which is floored to 2 before
            // Check.floorPowerOf2.
            sampleSize = Check.floorPowerOf2(FloatRounding.roundToInt(Math.floor((options.outWidth.toFloat() / IntMath.max(screenWidth, screenHeight)).toDouble()).toFloat()))
        } catch (e: java.io.IOException) {
            StreamUtils.closeQuietly(stream)
            isLoadFailed = true
            errorFinishThreadSafe(RsError("error", Strings.get("Error"), e.message))
            return
        } catch (e: IllegalArgumentException) {
            isLoadFailed = true
            errorFinishThreadSafe(RsError("error", Strings.get("Error"), e.message))
            return
        } finally {
            StreamUtils.closeQuietly(stream)
        }
        Logger.info("LoadFileLandscapeTask", "loadSampleSize: $sampleSize")
    }

    /**
     * This returns a stream for the named entry from whichever source the landscape uses, or null
     * when the entry is absent. The caller owns the stream and must close it.
     */
    private fun openStream(fileName: String): java.io.InputStream? {
        val context = AppHolder.get().context

        if (isContentLandscape()) {
            val uri = getLandscapeInfo().id
            val inputStream = context.contentResolver.openInputStream(android.net.Uri.parse(uri))
            // The content stream is read as a zip archive. It is scanned entry by entry, so only
            // the first entry whose name matches is returned.
            val zis = ZipInputStream(inputStream)
            var entry = zis.nextEntry
            while (entry != null) {
                // Once positioned on this entry, reads from zis return only this entry's data.
                // Closing it would also close the content stream underneath.
                if (entry.name == fileName) {
                    // do not close zis!
                    return zis;
                }

                entry = zis.nextEntry
            }

            zis.close()
            return null
        } else if (isAssetsLandscape()) {
            val name = viewInfo.landscapeInfo.localPath + "/" + fileName
            return AppContext.AppAssets.getContext().assets.open(name)
        } else {
            val theZipFile = zipFile
            if (theZipFile != null) {
                val entry = theZipFile.getEntry(fileName)
                return if (entry != null) theZipFile.getInputStream(entry) else null
            } else {
                val file = java.io.File(localDir, fileName)
                return if (file.exists()) java.io.FileInputStream(file) else null
            }
        }
    }

    private fun loadPhoto(): android.graphics.Bitmap? {
        val options = android.graphics.BitmapFactory.Options()
        options.inSampleSize = sampleSize
        options.inMutable = true
        var bitmap: android.graphics.Bitmap? = null
        var fileName = "photo.jpg"
        try {
            val viewId = viewInfo.id
            if (viewId != null) {
                fileName = viewId + "_" + fileName
            }
            val inputStream = openStream(fileName)
            if (inputStream == null) {
                throw java.io.IOException("Error opening stream for " + fileName)
            }
            // The whole photo is read into memory once, so the EXIF orientation and the decoding
            // both use the same bytes without reopening the source.
            val bytes = inputStream.use { FileIo.readBytes(it) }
            val inputStream2 = java.io.ByteArrayInputStream(bytes)
            val orientation = ExifReader.readOrientation(inputStream2)
            bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            // A null decode means the data is unreadable. The cached copy is removed and the
            // failure is raised as an IOException, which ends doRun with an error.
            if (bitmap == null) {
                deleteCachedFile(fileName)
                throw java.io.IOException("Can't load photo")
            }
            return OrientationFixer.fixOrientation(bitmap, orientation)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            return null
        } catch (e: java.lang.OutOfMemoryError) {
            if (bitmap != null) {
                bitmap.recycle()
            }
            throw e
        }
    }

    /**
     * Deletion is skipped whenever a zip archive is open. Otherwise the named file under localDir
     * is removed if it exists.
     */
    private fun deleteCachedFile(fileName: String) {
        if (zipFile != null) {
            return
        }
        val file = java.io.File(localDir, fileName)
        if (file.exists()) {
            file.delete()
        }
    }

    // Rewinds the stream to its mark, or reopens the file when the stream can't be reset
    private fun resetStream(inputStream: java.io.InputStream, fileName: String): java.io.InputStream? {
        var inputStream: java.io.InputStream? = inputStream
        try {
            // Callers must switch to the returned stream. When reset fails, the stream passed in
            // is closed, and null comes back if reopening finds no entry.
            inputStream!!.reset()
        } catch (e: java.io.IOException) {
            StreamUtils.closeQuietly(inputStream)
            inputStream = openStream(fileName)
        }

        return inputStream
    }

    override fun doRun() {
        Logger.info("LoadFileLandscapeTask", "doRun")
        // The work starts only after a fixed pause of 5000 ms on the task thread.
        ThreadUtils.pause(5000L)
        try {
            // openFile must run before loadSampleSize, because openStream needs zipFile or
            // localDir to be set first.
            openFile()
            if (isLoadFailed) {
                return
            }
            loadSampleSize()
            if (isLoadFailed) {
                return
            }
            // Starting from 1, the attempts run at sample sizes 1, 2, 4, 8 and 16, which is five
            // at most. A run starting at 4 makes three attempts before sampleSize reaches 32 and
            // the loop ends.
            while (sampleSize <= 16) {
                try {
                    this.photoBitmap = loadPhoto();
                    Check.assertNotNull(photoBitmap, "Can't load bitmap");
                    if (photoBitmap == null) {
                        Logger.error("Can't load bitmap");
                        errorFinishThreadSafe(RsError("error", "Can't load landscape"))
                        return
                    }
                    val localMaskBitmap = maskBitmap
                    if (localMaskBitmap != null) {
                        localMaskBitmap.recycle()
                    }
                    // readMask returns null both when there is no mask and after it has already
                    // reported an error, so either way the loop ends here.
                    maskBitmap = readMask(checkNotNull(photoBitmap), 0)

                    if (photoBitmap == null) throw java.lang.RuntimeException("myPictureBitmap is null");

                    break
                } catch (e: java.io.IOException) {
                    errorFinishThreadSafe(RsError("error", Strings.get("Error"), e.message))
                    return
                } catch (e: java.lang.OutOfMemoryError) {
                    photoBitmap?.recycle()
                    photoBitmap = null
                    sampleSize *= 2
                }

            }

            // Reaching this point with sampleSize above 16 means every attempt ran out of memory.
            if (sampleSize > 16) {
                errorFinishThreadSafe(RsError("error", "Can't load landscape"))
                return
            }

            // A cancelled task keeps no bitmaps, so callers find both properties null.
            if (isCancelled) {
                photoBitmap?.recycle()
                photoBitmap = null
                maskBitmap?.recycle()
                maskBitmap = null
            }
        } finally {
            try {
                zipFile?.close()
            } catch (e: java.io.IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * This returns the mask matched to the photo's size, or null when the landscape has no mask or
     * when decoding failed. In the failure case, the error has already been passed to
     * errorFinishThreadSafe.
     */
    @Throws(java.io.IOException::class)
    fun readMask(photo: android.graphics.Bitmap, orientation: Int): android.graphics.Bitmap? {
        var opt: android.graphics.BitmapFactory.Options
        var inputStream: java.io.InputStream? = null
        var result: android.graphics.Bitmap? = null
        try {
            var filename = "mask.png"
            val viewId = viewInfo.id
            if (viewId != null) {
                filename = viewId + "_" + filename
            }
            try {
                // A missing mask file means there is no mask, whether opening it throws or gives
                // no stream (a zip or folder without one).
                inputStream = openStream(filename)
            } catch (e: java.io.FileNotFoundException) {
                return null
            }

            if (inputStream == null) {
                return null
            }
            opt = android.graphics.BitmapFactory.Options()
            opt.inJustDecodeBounds = true
            // Mark and reset let the same stream be decoded twice: once for bounds and once for
            // pixels.
            if (!inputStream.markSupported()) {
                inputStream = java.io.BufferedInputStream(inputStream)
            }
            // available() sets the read limit. If decoding the bounds reads past it, the reset
            // fails and resetStream reopens the entry instead.
            inputStream.mark(inputStream.available())
            android.graphics.BitmapFactory.decodeStream(inputStream, null, opt)

            val maskWidth = opt.outWidth
            val maskHeight = opt.outHeight

            inputStream = checkNotNull(resetStream(inputStream, filename))
            opt = android.graphics.BitmapFactory.Options()
            var isScaled = false
            // A mask at least as large as the photo in both dimensions is downsampled while it
            // decodes. A smaller mask is decoded at full size and scaled up afterwards.
            if (maskHeight >= photo.height && maskWidth >= photo.width) {
                // The integer width ratio is floored to a power of two. A 4000-wide mask against a
                // 1000-wide photo gives a ratio of 4 and sample size 4, while 3000 against 1000
                // gives a ratio of 3, which becomes 2.
                opt.inSampleSize = calcSampleSize(maskWidth / photo.width, false)
            } else {
                opt.inSampleSize = 1
                isScaled = true
            }

            // The bounds decode didn't read from the stream after the previous reset, so this
            // second reset rewinds again before the full decode.
            inputStream = resetStream(inputStream, filename)
            val maskBitmap = android.graphics.BitmapFactory.decodeStream(inputStream, null, opt)
            if (maskBitmap == null) {
                deleteCachedFile(filename)
                val error = "BitmapFactory.decodeStream() produced null, inputStream=" + inputStream +
                        ", opt=" + opt + ", landscape.url=" + this.getLandscapeInfo().id
                ErrorReporter.report("mask_decode_error", "url=" + this.getLandscapeInfo().id)
                errorFinishThreadSafe(RsError("error", Strings.get("Landscape load error"), error))
                return null
            }

            result = maskBitmap

            // For example, a 1000-wide photo with a 500-wide mask gives a scale of 2. A mask that
            // is wider than the photo but shorter than it gives a scale of 1 or less, so no
            // transform is applied.
            var scale = 1f
            if (isScaled) {
                scale = photo.width.toFloat() / maskWidth
            }

            // Rotation is applied first, then scaling. The original mask is recycled only after
            // the transformed copy exists.
            if (orientation != 0 || scale > 1f) {
                try {
                    val m = android.graphics.Matrix()
                    m.setRotate(orientation.toFloat())
                    m.postScale(scale, scale)
                    val b2 = android.graphics.Bitmap.createBitmap(maskBitmap, 0, 0, maskBitmap.width, maskBitmap.height, m, false)
                    maskBitmap.recycle()
                    result = b2
                } catch (npe: NullPointerException) {
                    var s = StringBuilder()
                    s.append("available memory: ").append(DeviceUtils.getAvailableMemoryMb()).append(";")
                    val sizes = DensityUtils.getDisplaySize(AppHolder.get().context)
                    val displayW = sizes[0]
                    val displayH = sizes[1]
                    s.append("display: ").append("w=" + displayW + "h=" + displayH).append(";")
                    s.append(java.lang.String.format("mySampleSize: %d", *arrayOf<Any>(sampleSize))).append(";")
                    s.append(java.lang.String.format("photo: w=%d, h=%d", *arrayOf(photo.width, photo.height))).append(";")
                    s.append(java.lang.String.format("mask: w=%d, h=%d", *arrayOf(maskBitmap.width, maskBitmap.height))).append(";")
                    s.append(java.lang.String.format("orientation: %d", *arrayOf<Any>(orientation))).append(";")
                    ErrorReporter.report("NPE in readMask 2", s.toString())
                    throw java.lang.OutOfMemoryError("NPE in read mask")
                }

                return result
            }
        } catch (e: java.lang.OutOfMemoryError) {
            if (result != null) {
                result.recycle()
            }
            throw e
        } catch (e: IllegalArgumentException) {
            errorFinishThreadSafe(RsError("error", Strings.get("Landscape load error"), e.message))
            return result
        } finally {
            StreamUtils.closeQuietly(inputStream)
        }
        return result
    }

    /**
     * This returns a power of two derived from size: the floor of log2 by default, or the ceiling
     * when preserveScale is set. For example, 5 gives 4 or 8, and any size of 0 or less gives 1.
     */
    fun calcSampleSize(size: Int, preserveScale: Boolean): Int {
        if (size <= 0) {
            return 1
        }
        // The logarithm is computed in base 2 by dividing natural logarithms, so 8 gives exactly 3
        // before rounding.
        val value = Math.log(size.toDouble()) / Math.log(2.0)
        var exponent: Double
        if (preserveScale) {
            exponent = Math.ceil(value)
        } else {
            exponent = Math.floor(value)
        }
        return Math.pow(2.0, exponent).toInt()
    }
}
