package geometry

import android.graphics.Matrix
import android.graphics.Rect

/**
 * Matrices that fit a photo into a view's rect whole, keeping its proportions: a landscape photo
 * sits on the rect's bottom edge (where the ground is), a portrait one in the middle.
 */
object MatrixFitting {
    @JvmStatic
    fun fitLandscape(width: Int, height: Int, rect: Rect, matrix: Matrix) {
        val scale = scaleToFit(width, height, rect)
        matrix.setScale(scale, scale)
        matrix.postTranslate(rect.left + (rect.width() - width * scale) / 2, rect.bottom - height * scale)
    }

    @JvmStatic
    fun fitPortrait(width: Int, height: Int, rect: Rect, matrix: Matrix) {
        val scale = scaleToFit(width, height, rect)
        matrix.setScale(scale, scale)
        matrix.postTranslate(rect.left + (rect.width() - width * scale) / 2, rect.top + (rect.height() - height * scale) / 2)
    }

    private fun scaleToFit(width: Int, height: Int, rect: Rect): Float =
        minOf(rect.width() / width.toFloat(), rect.height() / height.toFloat())
}
