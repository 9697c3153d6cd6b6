/*
 * Builds, without showing, a titled dialog around a list view that uses the given adapter. Tapping
 * a row dismisses the dialog and passes the row position to the callback.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import i18n.Strings
import yo.app.R

object SurpriseDialogFactory {
    @JvmStatic
    fun showSurpriseDialog(activity: Activity, adapter: OverflowMenuAdapter, callback: (Int) -> Unit): AlertDialog {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.surprise_list_layout, null)
        val list = view.findViewById<View>(R.id.list) as ListView
        list.adapter = adapter
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Strings.localize("Surprises"))
        builder.setView(view)
        val result = builder.create()
        // The listener is set after create so it can capture the built dialog and dismiss it
        // before the callback runs.
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            result.dismiss()
            callback(position)
        }
        return result
    }
}
