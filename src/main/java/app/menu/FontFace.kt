package app.menu

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import app.bitmap.RecyclableBitmap

/**
 * One style of text drawn with Android's Paint; each character is rendered once into its own
 * texture. ascent is negative, as in Paint's font metrics.
 */
open class FontFace(val fontManager: FontManager, val style: FontStyle) {
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = this@FontFace.style.typeface
        textSize = this@FontFace.style.size.toFloat()
        color = Color.WHITE
    }
    val ascent: Int = textPaint.fontMetricsInt.ascent
    val lineHeight: Float = textPaint.fontSpacing
    private val glyphs = HashMap<Char, GlyphMetrics>()
    private val bounds = Rect()

    /**
     * A character without ink, such as a space, gets a 1 by 1 texture and keeps its advance.
     */
    fun getGlyphMetrics(c: Char): GlyphMetrics {
        return glyphs.getOrPut(c) {
            val text = c.toString()
            textPaint.getTextBounds(text, 0, 1, bounds)
            val bmp = RecyclableBitmap(Bitmap.createBitmap(bounds.width().coerceAtLeast(1), bounds.height().coerceAtLeast(1), Bitmap.Config.ARGB_8888))
            bmp.width = textPaint.measureText(text)
            bmp.x = bounds.left.toFloat()
            bmp.y = bounds.top.toFloat()
            val canvas = fontManager.canvas
            canvas.setBitmap(bmp.bitmap)
            canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), textPaint)
            bmp.texture = fontManager.createTexture(bmp)
            bmp
        }
    }
}
