// Stand-in for the native (JNI) image and Spine library, which cannot be had here. The image
// calls do their work in Kotlin on android.graphics.Bitmap and byte pixel arrays; there is no
// Spine runtime, so no skeleton loads (id -1, handles 0) and the Spine calls change nothing.
package rs.lib.android

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.bridge.SpineSettings
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineLoadTask
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.exp
import kotlin.math.roundToInt

object RslibMpNative : SpineSettings {
    private const val OK = 0
    private const val OUT_OF_MEMORY = 1
    private const val CORRUPTED = 2
    private const val NOT_FOUND = 3
    private const val UNKNOWN = 4

    fun isLoaded(): Boolean = true

    /**
     * Writes width, height and channel count of the encoded image into info.
     */
    fun imgGetBasicInfo(bytes: ByteArray, info: IntArray): Boolean {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return false
        info[0] = options.outWidth
        info[1] = options.outHeight
        info[2] = 4
        return true
    }

    fun loadFromAsset(assetManager: AssetManager, name: String, properties: IntArray): ByteArray? {
        val bytes = try {
            assetManager.open(name).use { it.readBytes() }
        } catch (e: FileNotFoundException) {
            properties[3] = NOT_FOUND
            return null
        }
        return loadFromMemory(bytes, 1, properties)
    }

    override fun loadFromPath(path: String, properties: IntArray): ByteArray? {
        val file = File(path)
        if (!file.isFile) {
            properties[3] = NOT_FOUND
            return null
        }
        return loadFromMemory(file.readBytes(), 1, properties)
    }

    /**
     * Decodes to 4 channel RGBA; properties get width, height, format (source channels) and an
     * error code.
     */
    override fun loadFromMemory(bytes: ByteArray, sampleSize: Int, properties: IntArray): ByteArray? {
        try {
            val options = BitmapFactory.Options()
            options.inSampleSize = sampleSize.coerceAtLeast(1)
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            if (bitmap == null) {
                properties[3] = CORRUPTED
                return null
            }
            val w = bitmap.width
            val h = bitmap.height
            val colors = IntArray(w * h)
            bitmap.getPixels(colors, 0, w, 0, 0, w, h)
            val pixels = ByteArray(w * h * 4)
            for (j in colors.indices) {
                val c = colors[j]
                pixels[j * 4] = (c shr 16).toByte()
                pixels[j * 4 + 1] = (c shr 8).toByte()
                pixels[j * 4 + 2] = c.toByte()
                pixels[j * 4 + 3] = (c ushr 24).toByte()
            }
            properties[0] = w
            properties[1] = h
            properties[2] = if (bitmap.hasAlpha()) 4 else 3
            properties[3] = OK
            bitmap.recycle()
            return pixels
        } catch (e: OutOfMemoryError) {
            properties[3] = OUT_OF_MEMORY
        } catch (e: Exception) {
            properties[3] = UNKNOWN
        }
        return null
    }

    /**
     * Blends src over dst, pixel by pixel; mode 0 mixes by the source alpha, mode 1 multiplies
     * and mode 2 adds.
     */
    override fun imgBlend(dst: ByteArray, src: ByteArray, info: IntArray, mode: Int) {
        val channels = info[2]
        val count = info[0] * info[1]
        val alpha = channels == 2 || channels == 4
        val colorChannels = if (alpha) channels - 1 else channels
        for (p in 0 until count) {
            val o = p * channels
            val a = if (alpha) (src[o + channels - 1].toInt() and 0xff) / 255f else 1f
            for (c in 0 until colorChannels) {
                val d = dst[o + c].toInt() and 0xff
                val s = src[o + c].toInt() and 0xff
                val v = when (mode) {
                    1 -> d * s / 255
                    2 -> (d + s).coerceAtMost(255)
                    else -> (d + (s - d) * a).roundToInt()
                }
                dst[o + c] = v.toByte()
            }
        }
    }

    override fun imgCopyChannel(dst: ByteArray, src: ByteArray, channelTo: Int, channelFrom: Int, channels: Int) {
        val count = dst.size / channels
        if (count == 0) return
        val srcChannels = src.size / count
        for (p in 0 until count) {
            dst[p * channels + channelTo] = src[p * srcChannels + channelFrom]
        }
    }

    /**
     * Blurs in place with a separable gaussian kernel of the given radius, passes times.
     */
    override fun imgGaussianBlur(pixels: ByteArray, info: IntArray, radius: Int, passes: Int) {
        val w = info[0]
        val h = info[1]
        val channels = info[2]
        if (radius < 1 || w < 1 || h < 1) return
        val sigma = radius / 2f
        val kernel = FloatArray(2 * radius + 1) { k -> exp(-((k - radius) * (k - radius)) / (2 * sigma * sigma)) }
        val sum = kernel.sum()
        for (k in kernel.indices) kernel[k] /= sum
        val tmp = FloatArray(pixels.size)
        repeat(passes) {
            for (y in 0 until h) for (x in 0 until w) for (c in 0 until channels) {
                var v = 0f
                for (k in kernel.indices) {
                    val sx = (x + k - radius).coerceIn(0, w - 1)
                    v += kernel[k] * (pixels[(y * w + sx) * channels + c].toInt() and 0xff)
                }
                tmp[(y * w + x) * channels + c] = v
            }
            for (y in 0 until h) for (x in 0 until w) for (c in 0 until channels) {
                var v = 0f
                for (k in kernel.indices) {
                    val sy = (y + k - radius).coerceIn(0, h - 1)
                    v += kernel[k] * tmp[(sy * w + x) * channels + c]
                }
                pixels[(y * w + x) * channels + c] = v.roundToInt().coerceIn(0, 255).toByte()
            }
        }
    }

    override fun imgInvert(pixels: ByteArray) {
        for (j in pixels.indices) pixels[j] = (255 - (pixels[j].toInt() and 0xff)).toByte()
    }

    /**
     * Returns the pixels scaled to the new size: filter 0 takes the nearest pixel, other filters
     * interpolate bilinearly.
     */
    override fun imgResize(pixels: ByteArray, info: IntArray, newWidth: Int, newHeight: Int, filter: Int, z: Boolean): ByteArray? {
        val w = info[0]
        val h = info[1]
        val channels = info[2]
        if (w < 1 || h < 1 || newWidth < 1 || newHeight < 1) return null
        val out = try {
            ByteArray(newWidth * newHeight * channels)
        } catch (e: OutOfMemoryError) {
            return null
        }
        val sx = w.toFloat() / newWidth
        val sy = h.toFloat() / newHeight
        for (y in 0 until newHeight) for (x in 0 until newWidth) {
            val fx = ((x + 0.5f) * sx - 0.5f).coerceIn(0f, (w - 1).toFloat())
            val fy = ((y + 0.5f) * sy - 0.5f).coerceIn(0f, (h - 1).toFloat())
            val o = (y * newWidth + x) * channels
            if (filter == 0) {
                val p = (fy.roundToInt() * w + fx.roundToInt()) * channels
                for (c in 0 until channels) out[o + c] = pixels[p + c]
            } else {
                val x0 = fx.toInt()
                val y0 = fy.toInt()
                val x1 = (x0 + 1).coerceAtMost(w - 1)
                val y1 = (y0 + 1).coerceAtMost(h - 1)
                val tx = fx - x0
                val ty = fy - y0
                for (c in 0 until channels) {
                    fun at(px: Int, py: Int) = (pixels[(py * w + px) * channels + c].toInt() and 0xff).toFloat()
                    val top = at(x0, y0) + (at(x1, y0) - at(x0, y0)) * tx
                    val bottom = at(x0, y1) + (at(x1, y1) - at(x0, y1)) * tx
                    out[o + c] = (top + (bottom - top) * ty).roundToInt().toByte()
                }
            }
        }
        return out
    }

    /**
     * Clears the alpha of each pixel whose colour is the given 0xRRGGBB colour.
     */
    override fun imgSetTransparentColor(pixels: ByteArray, channels: Int, color: Long) {
        if (channels != 4) return
        val r = ((color shr 16) and 0xff).toInt()
        val g = ((color shr 8) and 0xff).toInt()
        val b = (color and 0xff).toInt()
        for (p in 0 until pixels.size / 4) {
            val o = p * 4
            if ((pixels[o].toInt() and 0xff) == r && (pixels[o + 1].toInt() and 0xff) == g && (pixels[o + 2].toInt() and 0xff) == b)
                pixels[o + 3] = 0
        }
    }

    override fun spineLoadSkeleton(spineLoadTask: SpineLoadTask, mpPixiRenderer: MpPixiRenderer, str: String, bArr: ByteArray, bArr2: ByteArray, jArr: LongArray): Int = -1

    override fun spineFreeSkeleton(i: Int): Int = 0

    override fun spineGetBounds(i: Int, fArr: FloatArray) {
    }

    override fun spineRenderSkeleton(i: Int) {
    }

    override fun spineUpdate(i: Int, f: Float) {
    }

    override fun spineSetColor(i: Int, fArr: FloatArray, fArr2: FloatArray) {
    }

    override fun spineSetColorForSlot(i: Int, str: String, fArr: FloatArray, fArr2: FloatArray) {
    }

    override fun spineAnimDataSetDefaultMix(j: Long, f: Float) {
    }

    override fun spineAnimDataSetMix(j: Long, str: String, str2: String, f: Float) {
    }

    override fun spineAnimStateAddAnimation(j: Long, i: Int, str: String, z: Boolean, f: Float): Long = 0

    override fun spineAnimStateAddEmptyAnimation(j: Long, i: Int, f: Float, f2: Float): Long = 0

    override fun spineAnimStateSetAnimation(j: Long, i: Int, str: String, z: Boolean): Long = 0

    override fun spineAnimStateSetEmptyAnimation(j: Long, i: Int, f: Float): Long = 0

    override fun spineAnimStateSetListener(j: Long, spineAnimationStateListener: SpineAnimationStateListener) {
    }

    override fun spineSkeletonSetAttachment(j: Long, str: String, str2: String) {
    }

    override fun spineSkeletonSetScaleX(j: Long, f: Float) {
    }

    override fun spineSkeletonSetSkin(j: Long, str: String) {
    }

    override fun spineTrackEntryIsComplete(j: Long): Boolean = true

    override fun spineTrackEntrySetAlpha(j: Long, f: Float) {
    }

    override fun spineTrackEntrySetMixDuration(j: Long, f: Float) {
    }

    override fun spineTrackEntrySetTimeScale(j: Long, f: Float) {
    }

    override fun spineTrackEntrySetTrackTime(j: Long, f: Float) {
    }
}
