package dialogs

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import i18n.Strings

/**
 * A dialog that asks for one line of text: OK hands it to [onTextConfirmed]; [onDismissed] runs
 * however the dialog goes.
 */
class InputDialog(private val activity: Activity) {
    var onTextConfirmed: ((String) -> Unit)? = null
    var onDismissed: (() -> Unit)? = null

    /** [inputType] is an android.text.InputType class and flags. */
    fun create(title: String, hint: String, text: String, inputType: Int): AlertDialog {
        val field = EditText(activity)
        field.inputType = inputType
        field.hint = hint
        field.setText(text)
        field.setSelection(text.length)
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(field)
            .setPositiveButton(Strings.translate("OK")) { _, _ -> onTextConfirmed?.invoke(field.text.toString()) }
            .setNegativeButton(Strings.translate("Cancel"), null)
            .setOnDismissListener { onDismissed?.invoke() }
            .create()
    }
}
