/*
 * A RecyclerView holder base whose subclasses report how many items they hold.
 */
package app.ui.controls

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun getItemCount(): Int
}
