package landscape.share

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * An item of the share list that binds its own content.
 */
abstract class BaseShareViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind()
}
