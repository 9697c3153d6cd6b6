package app.device

import android.content.Context

/**
 * Display size in pixels, in the current orientation.
 */
object DisplayUtils {
    @JvmStatic
    fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun screenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
