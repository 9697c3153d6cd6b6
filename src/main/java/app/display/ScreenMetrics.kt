package app.display

import android.content.Context

/**
 * Sizes taken from the display.
 */
object ScreenMetrics {
    /** The base size of a landscape thumbnail cell: 160 dp, in pixels. */
    private const val THUMBNAIL_DP = 160f

    /** [THUMBNAIL_DP] in pixels of this display; the card scales it to its own width. */
    fun dpToPx(context: Context): Float = THUMBNAIL_DP * context.resources.displayMetrics.density
}
