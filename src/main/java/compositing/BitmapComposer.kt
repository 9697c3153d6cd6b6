package compositing

import android.graphics.Bitmap

/** Cuts the sky out of a photo by its mask, for the photo editor's previews. */
object BitmapComposer {
    /**
     * The photo with the mask's white (sky) made transparent and its black (ground) kept; greys
     * between give part transparency. Style 0 takes the mask as it is; style 1 (an outline blur
     * is wanted) keeps only the ground half of a soft edge, so the blur stays inside the ground.
     * A mask of another size is scaled to the photo. Null without a photo or a mask.
     */
    @JvmStatic
    fun compose(style: Int, photo: Bitmap?, mask: Bitmap?): Bitmap? {
        if (photo == null || mask == null) return null
        val w = photo.width
        val h = photo.height
        val scaled = if (mask.width == w && mask.height == h) mask else Bitmap.createScaledBitmap(mask, w, h, true)
        val pixels = IntArray(w * h)
        val maskPixels = IntArray(w * h)
        photo.getPixels(pixels, 0, w, 0, 0, w, h)
        scaled.getPixels(maskPixels, 0, w, 0, 0, w, h)
        if (scaled !== mask) scaled.recycle()
        for (i in pixels.indices) {
            var alpha = 255 - ((maskPixels[i] shr 16) and 0xff)
            if (style == 1) alpha = ((alpha - 128) * 2).coerceIn(0, 255)
            pixels[i] = (alpha shl 24) or (pixels[i] and 0xffffff)
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}
