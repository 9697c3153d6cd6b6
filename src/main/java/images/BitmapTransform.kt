package images

import android.graphics.Bitmap

/** Scales a bitmap to the size asked, keeping its middle square (a landscape's icon). */
class BitmapTransform {
    fun apply(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        val side = minOf(bitmap.width, bitmap.height)
        val x = (bitmap.width - side) / 2
        val y = (bitmap.height - side) / 2
        val square = Bitmap.createBitmap(bitmap, x, y, side, side)
        return if (width > 0 && height > 0) Bitmap.createScaledBitmap(square, width, height, true) else square
    }
}
