/*
 * Encodes a Bitmap as lossless PNG bytes in memory, throwing IllegalStateException when compress
 * reports failure.
 */
package app.tiles

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object PngEncoder {
    fun toPng(bitmap: Bitmap): ByteArray {
        return encodePng(bitmap)
    }

    private fun encodePng(bitmap: Bitmap): ByteArray {
        val result = ByteArrayOutputStream()
        val didDraw = bitmap.compress(Bitmap.CompressFormat.PNG, 100, result)
        check(didDraw)
        return result.toByteArray()
    }
}
