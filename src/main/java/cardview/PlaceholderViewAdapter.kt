package cardview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import viewkit.layoutInflater
import yo.app.R

/**
 * Empty rows of placeholder_height that pad the card's list until the comments come, so the list
 * can already scroll to the comment section.
 */
class PlaceholderViewAdapter : RecyclerView.Adapter<PlaceholderViewAdapter.Holder>() {
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private var count = 0

    fun setItemCount(count: Int) {
        if (this.count == count) return
        this.count = count
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = count

    // Below the header and footer ids, so no id of the shared id space repeats.
    override fun getItemId(position: Int): Long = -100L - position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(parent.layoutInflater().inflate(R.layout.card_placeholder_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
    }
}
