package cardview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import viewkit.layoutInflater
import yo.app.R

/**
 * Holds the one header row of the landscape card; [refresh] binds it again, for example after a
 * rotation.
 */
class HeaderViewAdapter(private val listener: HeaderViewHolder.Listener) : RecyclerView.Adapter<HeaderViewHolder>() {
    override fun getItemCount(): Int = 1

    override fun getItemId(position: Int): Long = HEADER_ID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        val view = parent.layoutInflater().inflate(R.layout.landscape_card_header, parent, false)
        return HeaderViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        holder.bind()
    }

    fun refresh() {
        notifyItemChanged(0)
    }

    companion object {
        /** The card's adapters share one stable id space: the fixed rows take negative ids. */
        const val HEADER_ID = -1L
    }
}
