package inputdialog

import android.app.Activity
import android.text.InputFilter
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import i18n.Strings

/**
 * A dialog that asks for one line of text: [onOk] gets the trimmed text (OK stays without effect
 * while it is empty), [onCancel] runs when the dialog is cancelled.
 */
class TextInputDialogBuilder(private val activity: Activity) {
    var onOk: ((String) -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    /** The dialog with [title], a field with [hint] holding [initialValue], at most [maxLength] characters. */
    fun create(title: String, hint: String, initialValue: String, maxLength: Int): AlertDialog {
        val input = EditText(activity)
        input.hint = hint
        input.setSingleLine(true)
        input.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        input.setText(initialValue.take(maxLength))
        input.setSelection(input.text.length)
        val container = FrameLayout(activity)
        val padding = (24 * activity.resources.displayMetrics.density).toInt()
        container.setPadding(padding, 0, padding, 0)
        container.addView(input)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(container)
            .setPositiveButton(Strings.get("OK"), null)
            .setNegativeButton(Strings.get("Cancel")) { d, _ -> d.cancel() }
            .setOnCancelListener { onCancel?.invoke() }
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val text = input.text.toString().trim()
                if (text.isEmpty()) return@setOnClickListener
                onOk?.invoke(text)
                dialog.dismiss()
            }
        }
        return dialog
    }
}
