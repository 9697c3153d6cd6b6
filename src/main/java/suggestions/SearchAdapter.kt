/*
 * Builds search rows in code and turns taps into callback events. Each row is a horizontal layout:
 * a vertical pair of texts (16sp and 12sp) that fills the free width, then a menu glyph. Listeners
 * are attached once per holder and read holder.item when tapped, so a recycled holder reports
 * whatever item was bound last. Binding also reports the shown position to the search helper.
 * After dispose, taps fire nothing and long presses start no drag.
 */
package suggestions

import ads.SearchHelper
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The search list's rows, built in code: a click reports the row's item to [callback], and so
 * does a recent location's menu button (as a tap); a long press starts a drag through [onStartDrag].
 */
class SearchAdapter(
    private val callback: SearchViewItemCallback,
    private val searchHelper: SearchHelper,
    private val items: SearchItems,
) : RecyclerView.Adapter<SearchViewHolder>() {
    var onStartDrag: ((SearchViewHolder) -> Unit)? = null
    private var disposed = false

    /**
     * The count is read from items on every call, so changes to the list show once the adapter is
     * notified.
     */
    override fun getItemCount(): Int = items.getItems().size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        val context = parent.context
        val row = LinearLayout(context)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        row.gravity = Gravity.CENTER_VERTICAL
        // At density 2 this gives 32 px on the sides and 16 px above and below.
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        row.setPadding(pad, pad / 2, pad, pad / 2)
        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        texts.addView(TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f) })
        texts.addView(TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f) })
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // a recent location's menu
        row.addView(TextView(context).apply {
            text = "\u22ee"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setPadding(pad, 0, 0, 0)
        })
        val holder = SearchViewHolder(row)
        holder.menuButton.setOnClickListener {
            // A holder with no bound item fires nothing.
            if (!disposed) holder.item?.let { callback.itemTapped.fire(it) }
        }
        row.setOnClickListener {
            if (!disposed) holder.item?.let { callback.itemClicked.fire(it) }
        }
        row.setOnLongClickListener {
            onStartDrag?.invoke(holder)
            // Returning true consumes the long press, so no click follows it.
            true
        }
        return holder
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        holder.bind(items.getItems()[position])
        // This runs on every bind, so a position that scrolls back into view is reported again.
        searchHelper.onItemShown(position)
    }

    fun dispose() {
        disposed = true
        // The callback is kept; the disposed flag alone silences the tap listeners.
        onStartDrag = null
    }
}
