/*
 * Renders whole strings into bitmaps once and reuses them by their exact text. getGlyph checks the
 * map and calls renderGlyph only on a miss. renderGlyph measures the text with the font's paint
 * and draws it on the manager's shared canvas over the background paint. It then wraps the bitmap
 * as a texture.
 */
package app.bitmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import app.menu.GlyphMetrics

class GlyphCache(private val font: AndroidFont) {

  /**
   * Nothing is ever removed, so each distinct string keeps its bitmap and texture alive.
   */
  private val cache = HashMap<String, GlyphMetrics>()
  private val canvas: Canvas = font.fontManager.canvas
  private val bounds: Rect = Rect()
  private val textPaint = font.textPaint
  private val backgroundPaint = font.fontManager.backgroundPaint


  /**
   * Renders the string into a new bitmap and returns its metrics and texture.
   */
  private fun renderGlyph(text: String): GlyphMetrics {
    val myText = text
    val n = myText.length
    textPaint.getTextBounds(myText, 0, n, bounds)
    val lineWidth = bounds.width()
    val x = bounds.left
    val y = bounds.top
    val bitmapW = bounds.width()
    val bitmapH = bounds.height()
    // Text with no ink, such as an empty string, throws here instead of creating a bitmap.
    if (bitmapW <= 0 || bitmapH <= 0) {
      throw RuntimeException("bitmapW=" + bitmapW + ", bitmapH=" + bitmapH + ", myText=" + myText + " bitmap width and hight must be > 0")
    }
    val bmp = RecyclableBitmap(Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888))

    bmp.width = lineWidth.toFloat()
    bmp.x = x.toFloat()
    bmp.y = y.toFloat()
    canvas.setBitmap(bmp.bitmap)
    canvas.drawRect(0f, 0f, bitmapW.toFloat(), bitmapH.toFloat(), backgroundPaint)
    // Offsetting by the negated bounds origin puts the ink box at (0,0); for example, bounds top
    // -12 puts the baseline at row 12.
    canvas.drawText(myText, 0, n, -x.toFloat(), -y.toFloat(), textPaint)

    bmp.texture = font.fontManager.createTexture(bmp)
    return bmp
  }

  fun getGlyph(text: String): GlyphMetrics {
    return cache.getOrPut(text) { renderGlyph(text) }
  }

}
