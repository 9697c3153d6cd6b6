package views

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

/**
 * Colours a progress bar (its indeterminate spinner and its progress track) with a colour resource.
 */
object ProgressBarUtils {
    @JvmStatic
    fun tint(progressBar: ProgressBar, colorRes: Int) {
        val color = ContextCompat.getColor(progressBar.context, colorRes)
        val list = ColorStateList.valueOf(color)
        progressBar.indeterminateTintList = list
        progressBar.progressTintList = list
    }
}
