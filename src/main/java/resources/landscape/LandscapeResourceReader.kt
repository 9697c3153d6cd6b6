/*
 * Reads named files that belong to a landscape from one of three sources, chosen once at
 * construction from the landscape id: a content URI read as a zip stream, an app asset folder, or
 * a local path that is either a zip file or a plain directory. openEntryStream hides which source
 * is in use. readBytes opens an entry, marks it, then resets or reopens it and reads it whole. The
 * two sample size methods run those bytes through the native image probe to pick a downsampling
 * factor. The stream field holds the open stream so close can release it, and lastFileName keeps
 * the last requested name for deleteCachedFile.
 */
package resources.landscape

import android.net.Uri
import core.AppContext
import app.bridge.ErrorReporter
import app.device.StreamUtils
import util.Check
import system.AppHolder
import system.DisplayInfo
import rs.lib.android.RslibMpNative
import rs.lib.mp.RsError
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

class LandscapeResourceReader(
    private val landscapeInfo: LandscapeInfo,
) {
    private var stream: InputStream? = null
    private var zipFile: ZipFile? = null
    private var baseDir: File? = null
    private var isContentUri = false
    private var isAssetUri = false
    private var lastFileName = ""

    /**
     * Content and asset ids are checked before localPath, so localPath must be non-null only for
     * other ids; if it is null, checkNotNull throws IllegalStateException, which is not mapped to
     * RsError here.
     */
    init {
        try {
            when {
                LandscapeInfo.isContentUrl(landscapeInfo.id) -> {
                    isContentUri = true
                }
                LandscapeInfo.isAssetsUrl(landscapeInfo.id) -> {
                    isAssetUri = true
                }
                else -> {
                    val localPath = checkNotNull(landscapeInfo.localPath)
                    val folder = File(localPath)
                    // A path that is a file is opened as a zip; any other path, even one that does
                    // not exist, becomes baseDir, so a missing folder only shows up later as a
                    // per-file FileNotFoundException.
                    if (folder.isFile) {
                        // zip file
                        if (!folder.exists()) {
                            throw FileNotFoundException("File NOT found $localPath")
                        }
                        zipFile = ZipFile(folder.absolutePath)
                    } else {
                        baseDir = folder
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            throw RsError("fileNotFound", e.message)
        } catch (e: IOException) {
            throw RsError("error", e.message)
        }
    }

    /**
     * Returns a new stream positioned at the start of fileName's content, and the caller must
     * close it; each call opens the source again.
     */
    private fun openEntryStream(fileName: String): InputStream {
        val context = AppHolder.get().context
        return when {
            // The archive is scanned from its start on every call, and the ZipInputStream itself
            // is returned once it sits on the matching entry, so reads end at that entry's end; if
            // no entry matches or reading fails, the stream is closed, and a missing entry ends in
            // an IllegalStateException from error().
            isContentUri -> {
                // content:// zip URI
                val inputStream = context.contentResolver.openInputStream(Uri.parse(landscapeInfo.id))
                val zip = ZipInputStream(inputStream)
                try {
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        if (entry.name == fileName) {
                            return zip
                        }
                    }
                } catch (e: Throwable) {
                    zip.close()
                    throw e
                }
                zip.close()
                error("should not reach this line")
            }

            isAssetUri -> {
                val path = "${landscapeInfo.localPath}/$fileName"
                AppContext.AppAssets.get().assets.open(path)
            }

            else -> {
                // Copying the property into a local lets the null check smart-cast it.
                val localZipFile = zipFile
                if (localZipFile != null) {
                    val entry = localZipFile.getEntry(fileName)
                    // A missing zip entry throws IllegalStateException rather than
                    // FileNotFoundException, so readBytes does not turn it into null and it leaves
                    // readBytes uncaught.
                    entry?.let { localZipFile.getInputStream(it) } ?: error("zip entry not found")
                } else {
                    val file = File(baseDir, fileName)
                    if (!file.exists()) {
                        // Only this directory branch records the file name for error reports
                        // before throwing.
                        ErrorReporter.Debug.setExtra("fileName", fileName)
                        throw FileNotFoundException("file not found")
                    }
                    FileInputStream(file)
                }
            }
        }
    }

    /**
     * Tries to rewind to the mark; if reset throws, the stream is closed and the entry is opened
     * again, so the result always starts at the beginning of the entry.
     */
    private fun resetOrReopen(
        input: InputStream,
        fileName: String,
    ): InputStream {
        var s = input
        try {
            s.reset()
        } catch (e: IOException) {
            StreamUtils.closeQuietly(s)
            s = openEntryStream(fileName)
        }
        return s
    }

    fun close() {
        StreamUtils.closeQuietly(stream)
        stream = null
    }

    /**
     * Only the directory source really checks the file; content, asset and zip sources answer true
     * without looking, so a missing entry only appears when it is read.
     */
    fun exists(fileName: String): Boolean {
        return if (isContentUri || isAssetUri || zipFile != null) {
            true
        } else {
            File(baseDir, fileName).exists()
        }
    }

    /**
     * Uses data[0] as the image width and divides it by the longer display side, e.g. a 4000 px
     * image on a 1920 px side gives floor(2.08) = 2, which then passes through Check.floorPowerOf2
     * and is capped at 16; an unreadable file or a failed probe gives 1.
     */
    fun getSampleSize(fileName: String): Int {
        val bytes = readBytes(fileName) ?: return 1
        val data = intArrayOf(0, 0, 0)
        var result = 1
        if (RslibMpNative.imgGetBasicInfo(bytes, data)) {
            val screenSize = DisplayInfo.displayWidth.coerceAtLeast(DisplayInfo.displayHeight).toFloat()
            val maxScreenSizeDependentSampleSize = 16
            var sampleSize = floor((data[0] / screenSize).toDouble()).toInt()
            sampleSize = Check.floorPowerOf2(sampleSize)
            result = min(sampleSize, maxScreenSizeDependentSampleSize)
        }
        return result
    }

    /**
     * Gives 1 when the image is smaller than the target in either dimension; otherwise only the
     * horizontal ratio counts, e.g. 3000 px over a 1000 px target rounds to 3 before
     * Check.nextPowerOf2.
     */
    fun getSampleSizeFor(fileName: String, width: Int, height: Int): Int {
        val bytes = readBytes(fileName) ?: return 1
        val imageSizes = intArrayOf(0, 0, 0)
        if (RslibMpNative.imgGetBasicInfo(bytes, imageSizes)) {
            if (imageSizes[1] < height || imageSizes[0] < width) {
                return 1
            }
            val scaleX = imageSizes[0].toFloat() / width
            return Check.nextPowerOf2(scaleX.roundToInt(), false)
        }
        return 1
    }

    /**
     * Returns null only on FileNotFoundException; IllegalArgumentException and other IOExceptions
     * while opening become RsError "fileNotFound".
     */
    fun readBytes(fileName: String): ByteArray? {
        lastFileName = fileName
        try {
            val input = openEntryStream(fileName)
            // if does not support call to mark, wrap it with buffered stream
            val markedInput = if (!input.markSupported()) BufferedInputStream(input) else input
            // available() is used as the mark limit, but it may be only an estimate, so
            // resetOrReopen reopens the entry if the reset fails.
            markedInput.mark(markedInput.available())
            val s = resetOrReopen(markedInput, fileName)
            stream = s
        } catch (e: FileNotFoundException) {
            return null
        } catch (e: IllegalArgumentException) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        } catch (e: IOException) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        }
        // The stream sits in the shared field while it is read so that close() can release it;
        // after a full read it is closed and cleared here.
        val opened = stream ?: throw RsError("fileNotFound", "Error opening stream for $fileName")
        val data = opened.readBytes()
        stream?.close()
        stream = null
        return data
    }

    /**
     * Does nothing for a zip file; otherwise it deletes lastFileName under baseDir, and when
     * baseDir is null (content and asset sources) File uses the name alone as the path.
     */
    fun deleteCachedFile() {
        if (zipFile != null) return
        val file = File(baseDir, lastFileName)
        if (file.exists()) file.delete()
    }
}
