/*
 * Builds and transforms PNG tile images with Android Bitmap and Canvas. makeTranslucent redraws an
 * image at half alpha. drawDebugTile renders a white tile labelled with its coordinates.
 * stitchTiles shrinks a square grid of tiles into one TILE_SIZE image. cropTile cuts one cell from
 * a larger image and scales it to TILE_SIZE. Bitmaps created along the way are recycled after PNG
 * encoding.
 */
package app.tiles

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.radar.tiles.RadarItemState
import yo.lib.mp.model.radar.RadarConstants
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlin.math.sqrt

object TileMerger {
    /**
     * 127.5f rounds to 128, so pixels are drawn at 128/255 opacity.
     */
    private val halfAlphaPaint by lazy { Paint().apply { alpha = 127.5f.roundToInt() } }

    private fun copyBitmap(src: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(src, 0f, 0f, halfAlphaPaint)
        return out
    }

    fun makeTranslucent(bitmapBytes: ByteArray): ByteArray {
        // A null decode result, from unreadable bytes, throws NullPointerException here.
        val src = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)!!
        val copy = copyBitmap(src)
        src.recycle()
        val r = PngEncoder.toPng(copy)
        copy.recycle()
        return r
    }

    fun drawDebugTile(x: Int, y: Int, zoom: Int): ByteArray {
        val tileSize = RadarConstants.TILE_SIZE
        val b = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(b)
        b.eraseColor(Color.WHITE)

        val textPaint = Paint()
        textPaint.color = Color.RED
        textPaint.alpha = 255
        textPaint.textSize = 20.0f
        canvas.drawText("$x, $y, $zoom", 100.0f, 100.0f, textPaint)

        textPaint.color = Color.BLACK
        textPaint.alpha = 255
        textPaint.strokeWidth = 2.0f
        textPaint.style = Paint.Style.STROKE
        canvas.drawRect(0f, 0f, tileSize.toFloat(), tileSize.toFloat(), textPaint)

        val result = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 70 has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 70, result)
        val ra = result.toByteArray()
        b.recycle()
        return ra
    }

    fun stitchTiles(tileDataList: List<RadarItemState>): ByteArray {
        // minX and minY may come from different tiles; together they name the grid's top-left
        // cell. An empty list throws IllegalStateException.
        val minXTile = checkNotNull(tileDataList.minByOrNull { it.params.x() })
        val minYTile = checkNotNull(tileDataList.minByOrNull { it.params.y() })
        val minX = minXTile.params.x()
        val minY = minYTile.params.y()

        // The number of tiles on a single axis
        val n = sqrt(tileDataList.size.toDouble()).toInt()

        val bitmapConf = Bitmap.Config.ARGB_8888
        val b = Bitmap.createBitmap(RadarItemState.TILE_SIZE, RadarItemState.TILE_SIZE, bitmapConf)
        val canvas = Canvas(b)

        val opts = BitmapFactory.Options()
        // Every decode reuses this bitmap, so the decoder may return it instead of a new one; that
        // is why only other results are recycled below.
        opts.inBitmap = Bitmap.createBitmap(RadarItemState.TILE_SIZE, RadarItemState.TILE_SIZE, bitmapConf)

        opts.inSampleSize = 1
        opts.inPreferredConfig = bitmapConf

        val p = Paint()
        val matrix = Matrix()

        val srcScaleTransform = 1f / n

        // Go through all parts of the stitched map tile and draw
        // them to the correct position in the final bitmap
        for (v in tileDataList) {
            val x = v.params.x()
            val y = v.params.y()
            val data = v.data
            // Get the segment to draw in the big image
            val smallB = BitmapFactory.decodeByteArray(data, 0, data.size, opts)
            matrix.reset()
            // Translate, then scale the whole offset. With n = 2 and a TILE_SIZE of 256, tile
            // (1,0) moves to x = 256 and scales to 128, half the output width.
            matrix.setTranslate((x - minX) * RadarItemState.TILE_SIZE.toFloat(), (y - minY) * RadarItemState.TILE_SIZE.toFloat())
            matrix.postScale(srcScaleTransform, srcScaleTransform)
            canvas.drawBitmap(smallB, matrix, p)
            if (smallB != opts.inBitmap) {
                smallB.recycle()
            }
        }

        // Freed only after the loop, since every decode shares it.
        opts.inBitmap.recycle()

        val result = ByteArrayOutputStream()
        val didDraw = b.compress(Bitmap.CompressFormat.PNG, 100, result)
        check(didDraw)

        b.recycle()

        return result.toByteArray()
    }

    fun cropTile(tileImage: ByteArray, x: Int, y: Int, size: Int): ByteArray {
        val bitmap = checkNotNull(BitmapFactory.decodeByteArray(tileImage, 0, tileImage.size, null))
        // Takes cell (x, y) of a grid of size-pixel squares: x = 1 and size = 128 start at pixel
        // 128. createBitmap throws if the cell extends past the source.
        val tile = Bitmap.createBitmap(bitmap, x * size, y * size, size, size)
        val scaledTile = Bitmap.createScaledBitmap(tile, RadarItemState.TILE_SIZE, RadarItemState.TILE_SIZE, true)
        // createScaledBitmap can return its input when no scaling is needed, so the crop is
        // recycled only if a new bitmap was made.
        if (tile !== scaledTile) {
            tile.recycle()
        }
        val png = PngEncoder.toPng(scaledTile)
        scaledTile.recycle()
        bitmap.recycle()
        return png
    }
}
