/*
 * Defines a RecyclerView holder that binds a list item by position, plus a factory that builds one
 * from a lambda instead of a subclass.
 */
package app.ui.list

import app.debug.ListItem
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ListItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    abstract fun bind(position: Int, item: ListItem)

    companion object ListItemViewHolderFactory {

        fun create(itemView: View, onBind: (Int, ListItem, View)->Unit): ListItemViewHolder {
            return CallbackItemViewHolder(itemView, onBind)
        }

        private class CallbackItemViewHolder(private val view: View, private val onBind: (Int, ListItem, View)->Unit)
            : ListItemViewHolder(view) {

            /**
             * The root view is passed along too, so the lambda can find and fill its own child
             * views.
             */
            override fun bind(position: Int, item: ListItem) {
                onBind(position, item, view)
            }
        }
    }
}
