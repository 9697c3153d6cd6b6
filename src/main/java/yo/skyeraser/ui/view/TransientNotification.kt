package yo.skyeraser.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import yo.app.R

/** A hint shown over the photo for a while: plain, or highlighted for what needs doing. */
class TransientNotification(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun showPlain() {
        setBackgroundColor(ContextCompat.getColor(context, R.color.transient_notification_plain))
    }

    fun showHighlighted() {
        setBackgroundColor(ContextCompat.getColor(context, R.color.transient_notification_highlighted))
    }
}
