/*
 * Builds and shows alert dialogs for an activity, handing each button or cancel action to
 * caller-supplied callbacks.
 */
package app.ui.list

import android.app.Activity
import android.app.AlertDialog
import dialogs.UnlockDialog
import i18n.Strings
import java.util.Locale

object DialogHelper {

    /**
     * Yes, No and cancelling the dialog, as with the back button, each run their own callback.
     */
    fun showAgreeDialog(activity: Activity, text:String?, agreeCallback: () -> Unit, disagreeCallback: () -> Unit, cancelCallback: () -> Unit) {
        val ownerActivity = activity
        val builder = AlertDialog.Builder(ownerActivity)
        builder.setMessage(text)
        builder.setPositiveButton(Strings.get("Yes")) {
            _, _ -> agreeCallback()
        }
        builder.setNegativeButton(Strings.get("No")) {
            _, _ -> disagreeCallback()
        }
        builder.setOnCancelListener {
            cancelCallback()
        }
        val dialog = builder.create()
        dialog.show()
    }

    fun showWarningDialog(activity: Activity, text: String?, agreeCallback: () -> Unit) {
        // The localized title is uppercased using the device's default locale.
        val title = Strings.get("Warning").uppercase(Locale.getDefault())
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(text)
        builder.setTitle(title)
        // Only OK reports back; Cancel just cancels the dialog, and no cancel listener is set, so
        // that path runs no callback.
        builder.setPositiveButton("OK") { _, _ ->
            agreeCallback()
        }
        builder.setNegativeButton(Strings.get("Cancel"), { dialog, _ -> dialog.cancel()})
        builder.create().show()
    }

    fun showUnlockDialog(activity: Activity) {

        val unlock = UnlockDialog(activity, -1)
        val dialog = unlock.create(Strings.get("Get Full Version"),
            Strings.get("All weather stations available in Full Version of YoWindow"),
            Strings.get("Unlock weather station"))
        // The dialog closes itself once UnlockDialog reports an unlock.
        unlock.setOnUnlock {
            dialog.dismiss()
        }
        dialog.show()
    }
}
