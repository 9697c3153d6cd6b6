package yo.lib.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/** The app's on/off switch row: a switch with its label as text. */
open class YoSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwitchCompat(context, attrs) {
    /** A line under the label; the switch shows none (null or empty). */
    fun setSummary(text: CharSequence?) {
        contentDescription = text
    }
}
