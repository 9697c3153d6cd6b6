/*
 * A holder base that binds a row from its position and category item.
 */
package app.ui.controls

import android.view.View
import items.CategoryItem

abstract class ItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
    abstract fun bindItem(position: Int, categoryViewItem: CategoryItem)
}
