package dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import i18n.Strings

/**
 * The dialog shown when the app can't start its screen: the native library failed to load
 * ("...-rslib" keys) or the app's resources are missing ("...-res" keys). The app can't go on, so
 * closing the dialog finishes the activity.
 */
class ErrorDialog private constructor(private val activity: Activity, val key: String) {
    private val dialog: AlertDialog by lazy {
        AlertDialog.Builder(activity)
            .setTitle(Strings.translate("Error"))
            .setMessage(messageFor(key))
            .setCancelable(false)
            .setPositiveButton(Strings.translate("Close")) { _, _ -> activity.finish() }
            .create()
    }

    fun show() {
        if (activity.isFinishing) return
        dialog.show()
    }

    val isShowing: Boolean
        get() = dialog.isShowing

    companion object {
        @JvmStatic
        fun create(activity: Activity, key: String): ErrorDialog = ErrorDialog(activity, key)

        private fun messageFor(key: String): String = when {
            key.endsWith("-rslib") -> Strings.translate("The app could not load its graphics library.") +
                "\n" + Strings.translate("Please reinstall the app.")
            key.endsWith("-res") -> Strings.translate("The app resources were not found.") +
                "\n" + Strings.translate("Please reinstall the app.")
            else -> Strings.translate("Error") + " ($key)"
        }
    }
}
