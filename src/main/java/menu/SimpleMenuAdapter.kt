package menu

import android.content.Context
import android.widget.ArrayAdapter

/**
 * A list adapter for plain text menus: each row shows an item's title in the text view
 * [textViewId] of the row layout [layoutId]; a click handler reads the tapped item back from
 * getItem(position) and acts on its id.
 */
class SimpleMenuAdapter(
    context: Context,
    layoutId: Int,
    textViewId: Int,
    items: Array<Item>
) : ArrayAdapter<SimpleMenuAdapter.Item>(context, layoutId, textViewId, items) {

    /**
     * A menu row: the shown title and the id that the click handler dispatches on.
     */
    class Item(@JvmField val title: String, @JvmField val id: String) {
        /** The id, under the name the precipitation menu reads it by. */
        val value: String
            get() = id

        // ArrayAdapter shows toString() in the row's text view.
        override fun toString(): String = title
    }
}
