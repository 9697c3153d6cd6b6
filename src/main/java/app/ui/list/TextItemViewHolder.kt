/*
 * Binds a text list item's title and optional subtitle, as the base that other text-based holders
 * extend through bindItem.
 */
package app.ui.list

import app.debug.ListItem
import items.TextItem
import ui.ViewUtils
import android.view.View
import android.widget.TextView
import res.R

open class TextItemViewHolder(itemView: View): ListItemViewHolder(itemView) {

    override fun bind(position: Int, item: ListItem) {
        // Any other ListItem type throws IllegalStateException here.
        check(item is TextItem)
        bindItem(position, item)
    }

    open fun bindItem(position: Int, item: TextItem) {
        titleView.text = item.title
        // A null or empty subtitle hides its view and clears the text.
        val hasSubtitle = item.subtitle?.length?:0 > 0
        ViewUtils.setVisible(subtitleView, hasSubtitle)
        subtitleView.text = item.subtitle?: ""
    }

    protected val titleView: TextView
        get() = itemView.findViewById(R.id.p)

    protected val subtitleView: TextView
        get() = itemView.findViewById(R.id.m)
}
