package location

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import yo.app.R

/**
 * A row of the TV location search: one line, the row's header item (a place found, or a note such
 * as "Loading..."). A click hands the header item on to the search's item-clicked listener.
 */
class LocationPresenter : RowPresenter() {
    init {
        headerPresenter = null
        selectEffectEnabled = false
    }

    override fun createRowViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tv_search_result_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindRowViewHolder(vh: ViewHolder, item: Any) {
        super.onBindRowViewHolder(vh, item)
        val row = item as Row
        (vh.view as TextView).text = row.headerItem.name
        vh.view.setOnClickListener {
            vh.onItemViewClickedListener?.onItemClicked(null, row.headerItem, vh, row)
        }
    }
}
