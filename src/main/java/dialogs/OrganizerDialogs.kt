package dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import events.DialogMenuItem
import i18n.Strings
import rs.lib.mp.event.Signal

/** Builds a dialog that shows a text; [onDismiss] fires when it closes. */
class ContentDialogBuilder(private val activity: Activity) {
    @JvmField
    val onDismiss = Signal<Any?>()

    fun create(content: String?): AlertDialog {
        val dialog = AlertDialog.Builder(activity)
            .setMessage(content ?: "")
            .setPositiveButton(android.R.string.ok, null)
            .create()
        dialog.setOnDismissListener { onDismiss.dispatch(null) }
        return dialog
    }
}

/** A list of choices; [onSelected] gets the chosen item's id. */
object MenuDialogs {
    /** The icon of a landscape card's menu action. */
    @JvmStatic
    fun getIconId(id: Int): Int = when (id) {
        1 -> android.R.drawable.ic_menu_view
        2 -> android.R.drawable.ic_menu_more
        16, 65536 -> android.R.drawable.ic_menu_share
        4096 -> android.R.drawable.ic_menu_delete
        else -> android.R.drawable.ic_menu_edit
    }

    @JvmStatic
    fun create(activity: Activity, items: Array<DialogMenuItem>, onSelected: (Int) -> Unit): AlertDialog {
        val titles = items.map { it.title }.toTypedArray<CharSequence>()
        return AlertDialog.Builder(activity)
            .setItems(titles) { _, which -> onSelected(items[which].id) }
            .create()
    }
}

/**
 * Tells how a landscape is made from a photo: take one with the camera or pick one from the
 * gallery, then cut the sky out in the editor.
 */
class CreateLandscapeDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setTitle(Strings.get("Create landscape"))
            .setMessage(Strings.get("Take a photo or pick one from your gallery, then remove the sky in the editor."))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
