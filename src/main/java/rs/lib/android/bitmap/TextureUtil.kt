/*
 * Turns an Android Bitmap into an RGBA TextureData: Kotlin code repacks each pixel into four
 * bytes, then a native routine processes that buffer, and slow runs are logged.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap
import log.Log2

object TextureUtil {
    private var FIRST_CONSTANT: Int = 1
    private var SECOND_CONSTANT: Int = 2

    @JvmStatic
    fun createRgbaTexture(bitmap: Bitmap, name: String, type: Int): TextureData {
        val bytes = getPixelBytes(bitmap)
        val start = System.currentTimeMillis()
        // convert_argb_to_rgba returns nothing, so any change it makes must be written into bytes,
        // and the texture is built from that same array.
        convert_argb_to_rgba(bytes, type)
        val time = (System.currentTimeMillis() - start) / 1000f
        // time is in seconds; above 0.5 s the sizes are logged and the key value holds whole
        // seconds, e.g. 1.7 s is stored as "1.0".
        if (time > 0.5) {
            val message = "convertARGB_8888toRGBA_8888(), width=" + bitmap.width + ", height=" + bitmap.height + ", ${time}s"
            Log2.log(message)
            Log2.setKeyValue("argb-rgba pause", Math.floor(time.toDouble()).toString())
        }
        return TextureData(bytes, bitmap.width, bitmap.height, TextureData.PixelFormat.RGBA)
    }

    // Packs the ARGB pixels into bytes ordered R, G, B, A.
    fun getPixelBytes(bitmap: Bitmap): ByteArray {
        val bytesPerPixel = 4
        val length = bitmap.width * bitmap.height
        val pixels = IntArray(length)
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight())
        val result = ByteArray(length * bytesPerPixel)
        for (index in 0 until length) {
            // Example: pixel 0x80FF2010 gives bytes 0xFF, 0x20, 0x10, 0x80, with alpha moved from
            // the top byte to the last slot.
            result[bytesPerPixel * index] = (pixels[index] shr 16 and 0xFF).toByte()
            result[bytesPerPixel * index + 1] = (pixels[index] shr 8 and 0xFF).toByte()
            result[bytesPerPixel * index + 2] = (pixels[index] and 0xFF).toByte()
            result[bytesPerPixel * index + 3] = (pixels[index] shr 24 and 0xFF).toByte()
        }
        return result
    }

    external fun convert_argb_to_rgba(bytes: ByteArray, type: Int): Unit
}
