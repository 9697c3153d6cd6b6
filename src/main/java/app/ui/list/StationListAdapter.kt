/*
 * Turns a mutable list of ListItem values into RecyclerView rows, picking a layout and holder from
 * each item's ItemType ordinal. Items are appended through submitItems, and each change made by
 * the adapter's own methods is followed by a notify call so the affected rows redraw. Holders do
 * not act on clicks themselves: they report back through nullable callback properties that the
 * owner assigns. Tapping a radio row clears the first selected item before marking the new one,
 * and onItemBound fires after every bind.
 */
package app.ui.list

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import model.ButtonItem
import model.ItemType
import model.LinkItem
import app.debug.ListItem
import ui.ViewUtils
import yo.app.R

class StationListAdapter : RecyclerView.Adapter<ListItemViewHolder>() {
    /**
     * Public and mutable: edits made directly to this list get no notify call, so the rows do not
     * redraw until something notifies the adapter.
     */
    val items = mutableListOf<ListItem>()

    /**
     * Runs after holder.bind on every bind, including the rebinds caused by notifyItemChanged.
     */
    var onItemBound: ((ListItem) -> Unit)? = null

    /**
     * Ignores a negative position (for example -1) and an item that is already selected, so
     * repeated taps do not fire onItemSelected again. Example: item 2 is selected and row 5 is
     * tapped, so item 2 is cleared, rows 2 and 5 are rebound, and onItemSelected(5) runs.
     */
    private fun selectPosition(position: Int) {
        if (position < 0) return
        val item = items[position]
        if (item.isSelected) {
            return
        }
        val i = items.indexOfFirst { it.isSelected }
        if (i != -1) {
            items[i].isSelected = false
            notifyItemChanged(i)
        }
        item.isSelected = true
        notifyItemChanged(position)

        if (position >= 0) {
            onItemSelected?.invoke(position)
        }
    }

    var onItemSelected: ((Int) -> Unit)? = null

    var onStationInfoClick: ((Int) -> Unit)? = null
    var onTextClick: ((Int) -> Unit)? = null
    var onHeaderClick: ((ListItem) -> Unit)? = null
    var onRetry: (() -> Unit)? = null

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The ordinal is what onCreateViewHolder compares against to choose a layout.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.ordinal
    }

    /**
     * Appends rather than replaces. Example: 3 items plus 2 submitted gives 5.
     * notifyDataSetChanged then rebinds every row.
     */
    fun submitItems(newItems: List<ListItem>) {
        items += newItems
        notifyDataSetChanged()
    }


    /**
     * Matches by identity (===), so an equal but distinct instance gives -1.
     */
    fun indexOfStation(station: ListItem): Int {
        return items.indexOfFirst { it === station }
    }

    override fun onBindViewHolder(holder: ListItemViewHolder, position: Int) {
        bindItem(holder, position)
    }

    fun bindItem(holder: ListItemViewHolder, position: Int) {
        holder.bind(position, items[position])
        onItemBound?.invoke(items[position])
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemViewHolder {
        return if (viewType == ItemType.TYPE_PROVIDER.ordinal) {
            val view = ViewUtils.inflater(parent).inflate(R.layout.list_item_radio, parent, false)
            RadioItemViewHolder(view).apply {
                // Radio rows go through selectPosition and change the selection state. Station
                // rows below only forward the position to onStationInfoClick.
                onItemClick = { selectPosition(it) }
            }
        } else if (viewType == ItemType.TYPE_STATION.ordinal) {
            val view =
                ViewUtils.inflater(parent).inflate(R.layout.list_item_station, parent, false)
            StationViewHolder(view).apply {
                setOnItemClick { onStationInfoClick?.invoke(it) }
            }
        } else if (viewType == ItemType.TYPE_LOADING.ordinal) {
            val view =
                ViewUtils.inflater(parent).inflate(R.layout.list_item_loading, parent, false)
            LoadingViewHolder(view)
        } else if (viewType == ItemType.TYPE_ERROR.ordinal) {
            val view = ViewUtils.inflater(parent).inflate(R.layout.list_item_error, parent, false)
            createErrorHolder(view)
        } else if (viewType == ItemType.TYPE_HEADER.ordinal) {
            val view = ViewUtils.inflater(parent).inflate(R.layout.list_item_header, parent, false)
            // Top padding is header_margin for the row at position 0 and header_margin_top for
            // every other header. Bottom padding is always 0.
            ListItemViewHolder.create(view) { pos, item, _ ->
                val startMargin =
                    parent.context.resources.getDimensionPixelSize(R.dimen.header_margin_start)
                val endMargin =
                    parent.context.resources.getDimensionPixelSize(R.dimen.header_margin)
                if (pos == 0) {
                    ViewCompat.setPaddingRelative(
                        view,
                        startMargin,
                        parent.context.resources.getDimensionPixelSize(R.dimen.header_margin),
                        endMargin,
                        0
                    )
                } else {
                    ViewCompat.setPaddingRelative(
                        view,
                        startMargin,
                        parent.context.resources.getDimensionPixelSize(R.dimen.header_margin_top),
                        endMargin,
                        0
                    )
                }
                val titleView = view.findViewById<TextView>(R.id.title)
                titleView.typeface = Typeface.DEFAULT_BOLD
                // Throws IllegalStateException if a header row is bound with anything other than a
                // LinkItem. After this check, item is smart-cast.
                check(item is LinkItem)
                titleView.text = item.title
                val linkView = view.findViewById<TextView>(R.id.action_button)
                ViewUtils.setVisible(linkView, item.hasLink)
                // The underline spans the whole link text. The text and click listener are set
                // even when hasLink hides the view.
                val linkText = SpannableString(item.linkText)
                linkText.setSpan(UnderlineSpan(), 0, linkText.length, 0)
                linkView.text = linkText
                linkView.setOnClickListener {
                    onHeaderClick?.invoke(item)
                }
                // The link icon, its padding and its tint are applied only when hasLink is true.
                if (item.hasLink) {
                    TextViewCompat.setCompoundDrawablesRelative(
                        linkView,
                        ContextCompat.getDrawable(view.context, R.drawable.ic_link),
                        null,
                        null,
                        null
                    )
                    linkView.compoundDrawablePadding =
                        view.context.resources.getDimensionPixelSize(R.dimen.header_margin)
                    TextViewCompat.setCompoundDrawableTintList(
                        linkView,
                        ColorStateList.valueOf(ContextCompat.getColor(view.context, R.color.link_color))
                    )
                }
            }
        } else if (viewType == ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION.ordinal) {
            val view =
                ViewUtils.inflater(parent).inflate(R.layout.list_item_add_custom, parent, false)
            createAddCustomHolder(view)
        } else {
            // An ItemType with no branch above fails here at holder creation.
            throw Error("Not implemented")
        }
    }

    private fun createErrorHolder(
        view: View
    ): ListItemViewHolder {
        // Throws IllegalArgumentException unless the item is a ButtonItem. The item's title goes
        // into the subtitle view, and the button triggers onRetry.
        return ListItemViewHolder.create(view) { pos, item, _ ->
            require(item is ButtonItem)
            val button = view.findViewById<Button>(R.id.action_button)
            button.setOnClickListener { onRetry?.invoke() }
            button.text = item.buttonText
            view.findViewById<TextView>(R.id.subtitle).text = item.title
        }
    }

    private fun createAddCustomHolder(
        view: View
    ): ListItemViewHolder {
        // Underlines the item's title and reports the position captured at bind time through
        // onTextClick.
        return ListItemViewHolder.create(view) { pos, item, _ ->
            val linkView = view.findViewById<TextView>(R.id.link_text)
            val linkText = SpannableString(item.title)
            linkText.setSpan(UnderlineSpan(), 0, linkText.length, 0)
            linkView.text = linkText
            linkView.setOnClickListener {
                onTextClick?.invoke(pos)
            }
        }
    }


    /**
     * Matches by identity, and does nothing when the item is not in the list.
     */
    fun refreshItem(item: ListItem) {
        val index = items.indexOfFirst { it === item }
        if (index == -1) return
        notifyItemChanged(index)
    }

    /**
     * Loading rows carry no data, so binding leaves the inflated layout as it is.
     */
    class LoadingViewHolder(view: View) : ListItemViewHolder(view) {
        override fun bind(position: Int, item: ListItem) {
            // Do nothing
        }
    }
}
