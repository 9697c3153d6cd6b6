/*
 * Shows one widget's title and a freshly inflated copy of its preview layout, and forwards preview
 * taps to the click callback.
 */
package widgetpreview

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ui.ViewUtils
import yo.app.R

class WidgetViewHolder(item: View) : RecyclerView.ViewHolder(item) {

    private var clickListener: ((WidgetItem) -> Unit)? = null

    private fun findPreviewContainer(): ViewGroup {
        return itemView.findViewById(R.id.preview)
    }

    private fun findTitleView(): TextView {
        return itemView.findViewById(R.id.title)
    }

    fun bind(item: WidgetItem) {
        // Clearing first keeps exactly one preview in the container when a holder is bound again.
        findPreviewContainer().removeAllViews()
        findPreviewContainer().addView(
            ViewUtils.inflaterOf(itemView).inflate(item.layoutRes, findPreviewContainer(), false)
        )
        findTitleView().text = item.title
        findPreviewContainer().isClickable = true
        // The listener captures this bind's item, so a rebind replaces it with the new item.
        findPreviewContainer().setOnClickListener {
            clickListener?.invoke(item)
        }
    }

    fun setClickListener(listener: ((WidgetItem)->Unit)?) {
        clickListener = listener
    }
}
