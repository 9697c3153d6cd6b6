/*
 * Rotates or mirrors a decoded photo by its EXIF orientation tag and returns a new bitmap,
 * recycling the source; any other tag returns the source bitmap unchanged.
 */
package imaging

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface

/** Turns a decoded photo upright by its EXIF orientation. */
object OrientationFixer {
    @JvmStatic
    fun fixOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            else -> return bitmap
        }
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap may return the source bitmap itself, so the source is recycled only when a
        // distinct copy came back.
        if (result !== bitmap) bitmap.recycle()
        return result
    }
}
