/*
 * Reads a context's display metrics: the pixel size as {width, height}, returned alike by three
 * methods, and the width in dp.
 */
package display

import android.content.Context
import kotlin.math.roundToInt

/**
 * Display sizes in pixels as {width, height}, in the current orientation.
 */
object DensityUtils {
    @JvmStatic
    fun getScreenSize(context: Context): IntArray {
        val metrics = context.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    @JvmStatic
    fun screenSize(context: Context): IntArray = getScreenSize(context)

    @JvmStatic
    fun getDisplaySize(context: Context): IntArray = getScreenSize(context)

    @JvmStatic
    fun screenWidthDp(context: Context): Int {
        val metrics = context.resources.displayMetrics
        // Pixels over density, rounded to nearest: 1080 px at density 2.75 is 392.7, so 393.
        return (metrics.widthPixels / metrics.density).roundToInt()
    }
}
