/*
 * A holder base, separate from BaseViewHolder, bound with a position, its category and one
 * landscape item.
 */
package app.ui.controls

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import items.CategoryItem
import items.LandscapeItem

abstract class ModelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bindModel(position: Int, categoryViewItem: CategoryItem, item: LandscapeItem)
}
