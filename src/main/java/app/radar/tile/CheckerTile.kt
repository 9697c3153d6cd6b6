/*
 * Draws a two-tone checkerboard and can render it to PNG bytes at the radar tile size, with an
 * optional tinted vector icon. draw fills the bounds with the dark paint, then adds light squares
 * with side length size in a staggered pattern. renderPng draws a board with 32-pixel cells into a
 * square bitmap, optionally draws the icon over it, and compresses the result.
 */
package app.radar.tile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import yo.app.R
import yo.lib.mp.model.radar.RadarConstants
import java.io.ByteArrayOutputStream

class CheckerTile(private val size: Int) : Drawable() {
    private var darkColor = 1879048192
    private var lightColor = 805306368

    private val darkPaint = Paint()
    private val lightPaint = Paint()

    init {
        darkPaint.setColor(darkColor)
        lightPaint.setColor(lightColor)
    }

    override fun draw(c: Canvas) {
        val b = bounds
        c.drawPaint(darkPaint)
        var white = true
        // Light cells repeat every two cells down a column. With size 32, column 0 gets light
        // squares at y 0, 64 and 128, and column 1 at 32, 96 and 160.
        val size2 = size shl 1
        var x = b.left
        while (x < b.right) {
            // every other column is shifted down by one cell
            val offset = if (white) 0 else size
            var y = b.top
            while (y < b.bottom) {
                c.drawRect(x.toFloat(), (y + offset).toFloat(), (x + size).toFloat(), (y + offset + size).toFloat(), lightPaint)
                y += size2
            }
            white = !white
            x += size
        }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.OPAQUE
    }

    companion object {
        fun renderPng(activity: Activity, drawButton: Boolean): ByteArray {
            val image = CheckerTile(32)
            val base = Bitmap.createBitmap(RadarConstants.TILE_SIZE, RadarConstants.TILE_SIZE, Bitmap.Config.ARGB_8888)
            val bc = Canvas(base)
            // Bounds must be set before draw, since the loops run over them.
            image.bounds= Rect(0, 0, bc.width, bc.height)
            image.draw(bc)
            if (drawButton) {
                val button = VectorDrawableCompat.create(activity.resources, R.drawable.ic_autorenew_v, activity.theme)
                    ?: throw IllegalStateException("Required value was null.")
                DrawableCompat.setTint(button, 0x70FFFFFF)
                val o = RadarConstants.TILE_BUTTON_OFFSET
                // The icon is inset by the same offset on all four sides of the tile.
                button.setBounds(o, o, bc.width - o, bc.height - o)
                button.draw(bc)
            }

            val stream = ByteArrayOutputStream()
            base.compress(Bitmap.CompressFormat.PNG, 70, stream)
            return stream.toByteArray()
        }

    }

}
