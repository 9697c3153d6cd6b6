/*
 * Wraps raw pixels as a PixelBitmap, from a given buffer or a natively loaded asset, with 1
 * channel for grayscale and 4 for RGBA.
 */
package rs.lib.android.bitmap

import android.content.res.AssetManager
import app.image.PixelBitmap
import rs.lib.android.RslibMpNative

class TextureData: PixelBitmap {
    enum class PixelFormat {
        GRAYSCALE,
        RGBA,
    }
    constructor(pixels: ByteArray?, width: Int, height: Int, pixelFormat: PixelFormat) : super() {
        setPixels(pixels)
        setWidth(width)
        setHeight(height)
        setChannels(if (pixelFormat == PixelFormat.GRAYSCALE) 1 else 4)
    }

    constructor(): this(null, 0, 0, PixelFormat.RGBA)

    fun loadFromAsset(assetManager: AssetManager, name: String) {
        val sizeOut = intArrayOf(0,0,0,0)
        // The native loader fills sizeOut with width, height, format and a fourth value; pixels
        // are stored first, and that fourth value goes to throwLoadError before the sizes are
        // applied.
        setPixels(RslibMpNative.loadFromAsset(assetManager, name, sizeOut))
        throwLoadError(sizeOut[3], name)
        setWidth(sizeOut[0])
        setHeight(sizeOut[1])
        setFormat(sizeOut[2])
        setChannels(4)
    }

}
