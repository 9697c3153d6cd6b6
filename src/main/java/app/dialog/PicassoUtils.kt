/*
 * Blocking Picasso bitmap fetch that logs any thrown error and returns null instead.
 */
package app.dialog

import core.Logger
import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator

fun RequestCreator.getBitmapSync(): Bitmap? {
    return try {
        get()
    } catch (e: Throwable) {
        Logger.log("Picasso get error: $e")
        null
    }
}
