/*
 * Shows exactly one cover cell through a single non-recyclable CoverViewHolder created on first
 * use. The cover is inflated only on the first bind, and again after resetBinding clears the flag
 * and requests a rebind of position 0.
 */
package landscape.share

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import layouts.ThumbnailLayouts
import ui.ViewUtils

class ShareCoverAdapter(private val viewHolderCallback: CoverViewHolder.CoverInflatedListener) : RecyclerView.Adapter<CoverViewHolder>() {
    private var bound = false
    private var holder: CoverViewHolder? = null
    private var holderView: View? = null

    override fun getItemCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverViewHolder {
        // The cover view is created once and reused for every request
        if (holderView == null) {
            val layout = ThumbnailLayouts.coverLayout
            holderView = ViewUtils.getLayoutInflater(parent).inflate(layout, parent, false)
            val view = holderView
            if (view == null) throw IllegalStateException("Required value was null.".toString())
            val coverHolder = CoverViewHolder(view, viewHolderCallback)
            // Marking it non-recyclable keeps RecyclerView from pooling this single shared holder.
            coverHolder.setIsRecyclable(false)
            holder = coverHolder
        }
        val vh = holder
        if (vh == null) throw IllegalStateException("Required value was null.".toString())
        return vh
    }

    override fun onBindViewHolder(holder: CoverViewHolder, position: Int) {
        // The flag stops ordinary rebinds from clearing and re-inflating the cover.
        if (!bound) {
            bound = true
            holder.inflateCover()
        }
    }

    override fun onViewRecycled(holder: CoverViewHolder) {
        // Dropping the listener stops a recycled holder from reporting inflated covers.
        holder.setCallback(null)
        super.onViewRecycled(holder)
    }

    fun resetBinding() {
        bound = false
        // Passing a payload marks the change as partial, and the cleared flag lets the next bind
        // inflate again.
        notifyItemChanged(0, Unit)
    }
}
