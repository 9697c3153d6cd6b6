package suggestions

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** One row of the search list: a title and a smaller line below it, and a recent location's menu button. */
class SearchViewHolder(root: LinearLayout) : RecyclerView.ViewHolder(root) {
    private val texts = root.getChildAt(0) as LinearLayout
    val title: TextView = texts.getChildAt(0) as TextView
    val subtitle: TextView = texts.getChildAt(1) as TextView
    val menuButton: TextView = root.getChildAt(1) as TextView
    var item: Any? = null
        private set

    fun bind(item: Any?) {
        this.item = item
        val text = item?.toString() ?: ""
        if (item is yo.location.ui.mp.search.LocationListItem) {
            title.text = item.title
            subtitle.text = item.subtitle
            subtitle.visibility = if (item.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            menuButton.visibility = if (item.isRecent) View.VISIBLE else View.GONE
        } else {
            title.text = text
            subtitle.visibility = View.GONE
            menuButton.visibility = View.GONE
        }
    }

    /** A dragged row is lifted above the others. */
    fun setDragging(dragging: Boolean) {
        itemView.alpha = if (dragging) 0.7f else 1f
        itemView.translationZ = if (dragging) 8f else 0f
    }
}
