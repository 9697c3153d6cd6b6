package device

import android.widget.Toast

object ToastDurations {
    /** Toast.LENGTH_LONG for 1 and above, Toast.LENGTH_SHORT otherwise. */
    @JvmStatic
    fun toDuration(duration: Int): Int = if (duration >= 1) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
