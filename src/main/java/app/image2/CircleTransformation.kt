/*
 * Crops a bitmap to its centered square and draws it as an antialiased circle, as a Picasso
 * transformation cached under a fixed key.
 */
package app.image2

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation
import kotlin.math.min

class CircleTransformation() : Transformation {

	override fun key(): String {
		return "circle"
	}

	override fun transform(source: Bitmap): Bitmap {

		val size = min(source.width, source.height)

		// Offsets center the crop on the longer side: a 300x200 source gives size 200, x 50, y 0,
		// then a circle of radius 100.
		val x = (source.width - size) / 2
		val y = (source.height - size) / 2

		val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
		// When the crop covers the whole source, the same bitmap comes back, so it is kept for
		// drawing and recycled afterwards instead.
		if (squaredBitmap != source) {
			source.recycle()
		}

		val config = source.config
		val bitmap = Bitmap.createBitmap(size, size, config ?: Bitmap.Config.ARGB_8888)

		val canvas = Canvas(bitmap)
		val paint = Paint()
		val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
		paint.setShader(shader)
		paint.setAntiAlias(true)

		val r = size / 2f
		canvas.drawCircle(r, r, r, paint)

		squaredBitmap.recycle()
		return bitmap
	}
}
