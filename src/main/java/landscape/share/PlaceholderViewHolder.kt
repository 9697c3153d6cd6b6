/*
 * Holds one placeholder cell, and binding it leaves the view untouched.
 */
package landscape.share

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class PlaceholderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindPlaceholder() {
    }
}
