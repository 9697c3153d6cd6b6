package app.device

import android.content.res.Resources
import androidx.annotation.StyleRes

/**
 * Reads colour attributes from a style, resolved through the given theme.
 */
object ThemeColorReader {
    fun readThemeColors(theme: Resources.Theme, @StyleRes defStyleRes: Int, attrs: IntArray): ThemeColors {
        val array = theme.obtainStyledAttributes(defStyleRes, attrs)
        val colors = IntArray(attrs.size) { array.getColor(it, 0) }
        array.recycle()
        return ThemeColors(colors, attrs)
    }
}
