package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import rows.StationRow

/**
 * Shows station rows in a list, each in [layoutId] whose first text view (android.R.id.text1)
 * gets the row's title.
 */
class StationAdapter(context: Context, private val layoutId: Int, rows: List<StationRow>) :
    ArrayAdapter<StationRow>(context, layoutId, rows) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutId, parent, false)
        val row = getItem(position)
        view.findViewById<TextView>(android.R.id.text1).text = row?.title
        return view
    }
}
