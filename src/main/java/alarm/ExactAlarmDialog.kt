package alarm

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import i18n.Strings

/**
 * The dialog that asks to allow exact alarms, so that the alarm clock rings on time: "Allow" runs
 * [onAllow] (which opens the system setting), "Cancel" just closes it.
 */
object ExactAlarmDialog {
    @JvmStatic
    fun createDialog(activity: Activity, onAllow: () -> Unit): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Strings.translate("Alarm Clock"))
        builder.setMessage(Strings.translate("Allow the app to set alarms, so that the Alarm Clock rings on time."))
        builder.setCancelable(true)
        builder.setPositiveButton(Strings.translate("Allow")) { _, _ -> onAllow() }
        builder.setNegativeButton(Strings.translate("Cancel"), null)
        return builder.create()
    }
}
