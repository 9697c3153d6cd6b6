/*
 * Binds a text item as a selectable radio row with an optional icon and description, and reports
 * clicks on the row or its radio button through onItemClick by layout position.
 */
package app.ui.list

import items.TextItem
import ui.ViewUtils
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bridge.ErrorReporter
import res.R
import app.widget2.IconSetStyler

class RadioItemViewHolder: TextItemViewHolder {

    var onItemClick: ((Int)->Unit)? = null

    constructor(itemView: View): super(itemView) {
    }

    override fun bindItem(position: Int, item: TextItem) {
        super.bindItem(position, item)
        val icon = item.icon
        // A description counts only if the item has an icon whose text isn't blank; the separator
        // shows only when there is no icon at all.
        var hasDescription = icon?.text?.let{!it.isBlank()}?:false
        ViewUtils.setVisible(separatorView, icon == null)
        ViewUtils.setVisible(descriptionView, hasDescription)
        ViewUtils.setVisible(iconView, hasDescription)
        if (icon != null && hasDescription) {
            ViewUtils.setVisible(descriptionView, hasDescription)
            descriptionView.text = icon.text?: ""
            // The drawable id is the item's iconRes taken as an offset from the icon set's default
            // value.
            val iconRes = IconSetStyler.getDefaultValue() + icon.iconRes
            iconView.setImageResource(iconRes)
        }
        radioButton.setOnClickListener{
            // A holder that is not laid out has no position, so the click is reported with the
            // item for debugging instead of being passed on.
            if (layoutPosition == RecyclerView.NO_POSITION) {
                val error = RuntimeException("Invalid position index")
                ErrorReporter.Debug.setExtra("providerListItem", item.toString())
                ErrorReporter.Debug.reportException(error)
            } else {
                onItemClick?.invoke(layoutPosition)
            }
        }
        radioButton.isChecked = item.isChecked
        itemView.setOnClickListener{ onItemClick?.invoke(layoutPosition) }
    }

    /**
     * These getters call findViewById on every access rather than caching the view.
     */
    private val separatorView: View
        get() = itemView.findViewById(R.id.i)

    private val radioButton: RadioButton
        get() = itemView.findViewById(R.id.j)

    private val descriptionView: TextView
        get() = itemView.findViewById(R.id.n)

    private val iconView: ImageView
        get() = itemView.findViewById(R.id.s)

}
