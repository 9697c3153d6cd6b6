package suggestions

import ads.SearchHelper
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The search list's rows, built in code: a click reports the row's item to [callback]; a long
 * press starts a drag through [onStartDrag].
 */
class SearchAdapter(
    private val callback: SearchViewItemCallback,
    private val searchHelper: SearchHelper,
    private val items: SearchItems,
) : RecyclerView.Adapter<SearchViewHolder>() {
    var onStartDrag: ((SearchViewHolder) -> Unit)? = null
    private var disposed = false

    override fun getItemCount(): Int = items.getItems().size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        val context = parent.context
        val row = LinearLayout(context)
        row.orientation = LinearLayout.VERTICAL
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        row.setPadding(pad, pad / 2, pad, pad / 2)
        row.addView(TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f) })
        row.addView(TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f) })
        val holder = SearchViewHolder(row)
        row.setOnClickListener {
            if (!disposed) holder.item?.let { callback.itemClicked.fire(it) }
        }
        row.setOnLongClickListener {
            onStartDrag?.invoke(holder)
            true
        }
        return holder
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        holder.bind(items.getItems()[position])
        searchHelper.onItemShown(position)
    }

    fun dispose() {
        disposed = true
        onStartDrag = null
    }
}
