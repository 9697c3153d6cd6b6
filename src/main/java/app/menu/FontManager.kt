package app.menu

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.bitmap.RecyclableBitmap
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Stage
import java.nio.ByteBuffer

/**
 * Makes one font face per style and turns rendered text bitmaps into textures of the stage's
 * renderer. onChange tells text fields on stage to lay out again.
 */
abstract class FontManager {
    val onChange = Signal<Event>()
    val canvas = Canvas()
    val backgroundPaint = Paint().apply { color = Color.TRANSPARENT }
    private val fonts = HashMap<FontStyle, FontFace>()

    abstract fun createFont(manager: FontManager, style: FontStyle): FontFace

    fun getFontFace(style: FontStyle): FontFace = fonts.getOrPut(style) { createFont(this, style) }

    fun createTexture(glyph: RecyclableBitmap): RegionImage {
        val bitmap = glyph.bitmap
        val bytes = ByteBuffer.allocate(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(bytes)
        val renderer = checkNotNull(Stage.getInstance()).renderer
        val texture = MpTexture(renderer.textureManager(), bitmap.width, bitmap.height, 4, bytes.array(), 1)
        return RegionImage(texture, Rect2(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()))
    }
}
