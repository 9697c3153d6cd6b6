/*
 * A row holder that ignores the position and category when bound, and only passes the bound
 * landscape item to its CardModel.
 */
package app.ui.controls

import android.view.View
import app.landscape.ui.CardModel
import items.CategoryItem
import items.LandscapeItem

class CategoryItemViewHolder(itemView: View, model: CardModel) : ModelViewHolder(itemView) {
    private val model = model

    override fun bindModel(position: Int, categoryViewItem: CategoryItem, item: LandscapeItem) {
        model.onItemBound(item)
    }
}
