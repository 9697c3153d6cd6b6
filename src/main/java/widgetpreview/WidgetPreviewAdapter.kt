/*
 * Binds a fixed list of WidgetItems to rows inflated from widget_preview_list_item and hands one
 * shared click callback to every holder it creates.
 */
package widgetpreview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ui.ViewUtils
import yo.app.R

class WidgetPreviewAdapter(private val items: List<WidgetItem>) : RecyclerView.Adapter<WidgetViewHolder>() {

    private var clickListener: ((WidgetItem) -> Unit)? = null

    private fun bindItem(holder: WidgetViewHolder, position: Int) {
        holder.bind(items[position])
    }
    
    override fun onBindViewHolder(holder: WidgetViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun getItemCount(): Int {
        return items.size
    }
    
    /**
     * Each position is its own view type, so a holder is never recycled for a different widget's
     * row.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetViewHolder {
        return ViewUtils.inflaterOf(parent).inflate(R.layout.widget_preview_list_item, parent, false).let { item ->
            WidgetViewHolder(item).also {
                // The listener is copied when a holder is created, so setClickListener must run
                // before the holders exist; later calls don't reach existing holders.
                it.setClickListener(clickListener)
            }
        }
    }

    fun setClickListener(listener: ((WidgetItem) -> Unit)?) {
        clickListener = listener
    }
}
