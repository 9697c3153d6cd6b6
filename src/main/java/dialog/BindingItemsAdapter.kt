package dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView

/**
 * The rows of the "Where to show the landscape?" dialog: one single-choice row a place; the row
 * at the selected index is checked, and the row at the checked index (where the landscape shows
 * now) is in bold.
 */
class BindingItemsAdapter(
    private val context: Context,
    private val items: Array<CharSequence>,
    private val checkedIndex: Int,
) : BaseAdapter() {
    private var selectedIndex = -1

    fun setSelectedIndex(index: Int) {
        if (selectedIndex == index) return
        selectedIndex = index
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = (convertView ?: View.inflate(context, android.R.layout.simple_list_item_single_choice, null)) as CheckedTextView
        view.text = items[position]
        view.isChecked = position == selectedIndex
        view.setTypeface(null, if (position == checkedIndex) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        return view
    }
}
