package cardview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The header row of the landscape card (toolbar, cover, buttons, properties, comment editor). The
 * card looks its views up itself once the row is bound.
 */
class HeaderViewHolder(itemView: View, private val listener: Listener) : RecyclerView.ViewHolder(itemView) {
    interface Listener {
        fun onViewBound(view: View)
    }

    fun bind() {
        listener.onViewBound(itemView)
    }
}
