package testutil

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream

/** A 400x300 JPEG photo: blue sky over green ground, the sky's lower edge at 120. */
fun skyPhoto(): ByteArray {
    val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
    for (y in 0 until 300) for (x in 0 until 400) {
        bitmap.setPixel(x, y, if (y < 120) Color.rgb(70, 130, 220) else Color.rgb(40, 140, 50))
    }
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
}
