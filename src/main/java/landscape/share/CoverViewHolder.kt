/*
 * Keeps a single cover cell whose content is rebuilt on demand. inflateCover clears the item view,
 * inflates either the compact or the full cover layout into it, and hands the result to the
 * current listener. setCallback can swap or clear that listener, and a null listener just skips
 * the notification.
 */
package landscape.share

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import system.AppHolder
import layouts.ThumbnailLayouts
import settings.AppSettings
import ui.ViewUtils

class CoverViewHolder(itemView: View, private var callback: CoverInflatedListener?) : RecyclerView.ViewHolder(itemView) {
    private val context: Context

    // Compact layout on tablets, large screens and in portrait orientation
    private val useCompactLayout: Boolean
        get() {
            val settings = AppSettings
            return if (settings.isTablet() || settings.isLargeScreen()) {
                true
            } else context.getResources().getConfiguration().orientation == 1

        }

    init {
        context = AppHolder.get().context
    }

    fun inflateCover() {
        // The item view must be a ViewGroup, or this cast throws.
        val parent = itemView as ViewGroup
        // Clearing first keeps repeated calls from stacking several covers in the same parent.
        parent.removeAllViews()
        val layout = if (useCompactLayout) ThumbnailLayouts.compactCoverLayout else ThumbnailLayouts.fullCoverLayout
        // With attachToRoot set to true, inflate returns the root, so the listener gets the parent
        // ViewGroup and not the inflated child.
        val view = ViewUtils.getLayoutInflater(parent).inflate(layout, parent, true)
        val listener = callback
        if (listener != null) {
            listener.onCoverInflated(view)
        }
    }

    fun setCallback(listener: CoverInflatedListener?) {
        callback = listener
    }

    interface CoverInflatedListener {
        fun onCoverInflated(view: View)
    }
}
