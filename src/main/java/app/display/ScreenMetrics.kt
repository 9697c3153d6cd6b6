package app.display

import android.content.Context
import android.content.res.Resources

/**
 * The screen's figures that the wallpaper lays out by: its density and the height of the system
 * status bar, in pixels.
 */
class ScreenMetrics private constructor(private val resources: Resources) {

    /** The status bar's height in pixels, 0 where the system names none. */
    fun getBarHeight(): Float {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id == 0) 0f else resources.getDimensionPixelSize(id).toFloat()
    }

    companion object {
        @JvmStatic
        fun getInstance(): ScreenMetrics = ScreenMetrics(Resources.getSystem())

        /** Pixels a density-independent pixel takes on this screen. */
        @JvmStatic
        fun dpToPx(context: Context): Float = context.resources.displayMetrics.density

        /** The screen's density in dots per inch. */
        @JvmStatic
        fun dpi(context: Context): Int = context.resources.displayMetrics.densityDpi
    }
}
