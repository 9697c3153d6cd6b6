package dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import i18n.Strings
import rs.lib.mp.event.Signal

/**
 * The "Where to show the landscape?" dialog: a single-choice list of [items]. A tap selects a row
 * and fires [onSelect] with its index; OK fires [onOk]; any close fires [onDismiss].
 */
class BindingDialogBuilder {
    var title: String? = null
    var items: Array<CharSequence> = emptyArray()

    /** The row of the place where the landscape shows now. */
    var checkedIndex = -1

    /** The row selected when the dialog opens. */
    var selectedIndex = -1

    val onOk = Signal<Any?>()
    val onDismiss = Signal<Any?>()
    val onSelect = Signal<Int?>()

    fun create(activity: Activity): AlertDialog {
        val adapter = BindingItemsAdapter(activity, items, checkedIndex)
        adapter.setSelectedIndex(selectedIndex)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setAdapter(adapter, null)
            .setPositiveButton(Strings.get("OK")) { _, _ -> onOk.fire(null) }
            .setNegativeButton(Strings.get("Cancel"), null)
            .setOnDismissListener { onDismiss.fire(null) }
            .create()
        dialog.listView.setOnItemClickListener { _, _, position, _ ->
            adapter.setSelectedIndex(position)
            onSelect.fire(position)
        }
        return dialog
    }
}
