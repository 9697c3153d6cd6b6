/*
 * Shows a configurable number of identical placeholder cells, one by default, each inflated from
 * the placeholder layout and bound with no data. setItemCount replaces the count and redraws the
 * whole list.
 */
package landscape.share

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import layouts.ThumbnailLayouts
import ui.ViewUtils

class PlaceholderAdapter : RecyclerView.Adapter<PlaceholderViewHolder>() {
    private var itemCount: Int = 1

    override fun getItemCount(): Int = itemCount

    /**
     * The position serves as the id, which suits cells that carry no data.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceholderViewHolder {
        val layout = ThumbnailLayouts.placeholderLayout
        val view = ViewUtils.getLayoutInflater(parent).inflate(layout, parent, false)
        return PlaceholderViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlaceholderViewHolder, position: Int) {
        holder.bindPlaceholder()
    }

    fun setItemCount(count: Int) {
        itemCount = count
        notifyDataSetChanged()
    }
}
