/*
 * A row holder that fills its items_container with square item views at construction. Each view is
 * sized to itemSize rounded to an int, and getItemCount returns a fixed 4.
 */
package app.ui.controls

import math.FloatRounding
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.thumbnail.R

class ItemListViewHolder(itemView: View, itemSize: Int) : BaseViewHolder(itemView) {
    private val container: ViewGroup

    override fun getItemCount(): Int {
        return 4
    }

    companion object ItemListCompanion {
        fun createItemView(size: Int, parent: ViewGroup) : View {
            // The view is inflated with attachToRoot false, so the caller adds it. Width and
            // height of item_body are set to the same rounded size.
            var view = (parent.context.getSystemService("layout_inflater") as LayoutInflater).inflate(R.layout.list_item, parent, false)
            var layout: ViewGroup.LayoutParams = view.findViewById<View>(R.id.item_body).layoutParams
            var sizeValue = size.toFloat()
            layout.width = FloatRounding.roundToInt(sizeValue)
            layout.height = FloatRounding.roundToInt(sizeValue)
            view.layoutParams = layout
            return view
        }
    }

    init {
        container = itemView.findViewById<ViewGroup>(R.id.items_container)
        // The range 0 until 5 adds five views.
        for (i in 0 until 5) {
            // The cast requires the holder's root to be a ViewGroup, which supplies layout params
            // during inflation.
            container.addView(createItemView(itemSize, itemView as ViewGroup))
        }
    }

}
