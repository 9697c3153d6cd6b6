package imaging

import android.content.Context
import android.graphics.Bitmap
import app.image.RsBitmap

/** Softens a sky mask's edge: a gaussian blur of [radius] pixels on a copy scaled down by [scale]. */
class BlurMaskProcessor(context: Context?) {
    private var disposed = false

    /** The blurred copy of [mask] (its red channel, as grey), or null once disposed. */
    fun blur(mask: Bitmap, radius: Float, scale: Float): Bitmap? {
        if (disposed) return null
        val w = mask.width
        val h = mask.height
        val argb = IntArray(w * h)
        mask.getPixels(argb, 0, w, 0, 0, w, h)
        val grey = RsBitmap(ByteArray(w * h) { (argb[it] shr 16).toByte() }, w, h, 1)
        grey.gaussianBlur(radius.toInt(), scale, 1)
        val out = checkNotNull(grey.getPixels())
        for (i in argb.indices) {
            val v = out[i].toInt() and 0xff
            argb[i] = (0xff shl 24) or (v shl 16) or (v shl 8) or v
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
    }

    fun dispose() {
        disposed = true
    }
}
