package dialog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import core.Logger
import i18n.Strings

/**
 * Told to the owner of the unlimited edition while the free edition is installed beside it: the
 * free app is no longer needed. "Uninstall" asks the system to remove the free package; "Later"
 * closes the dialog.
 */
class UpgradeDialog private constructor(private val activity: Activity) {
    private val dialog: AlertDialog by lazy {
        AlertDialog.Builder(activity)
            .setTitle(Strings.translate("Unlimited"))
            .setMessage(Strings.translate("You have the unlimited version installed. The free version can be removed."))
            .setPositiveButton(Strings.translate("Uninstall")) { _, _ -> uninstallFree() }
            .setNegativeButton(Strings.translate("Later"), null)
            .create()
    }

    fun show() {
        if (activity.isFinishing) return
        dialog.show()
    }

    private fun uninstallFree() {
        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$FREE_PACKAGE"))
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            Logger.warning("UpgradeDialog, uninstall not started: $e")
        }
    }

    companion object {
        const val FREE_PACKAGE = "yo.app.free"

        @JvmStatic
        fun create(activity: Activity): UpgradeDialog = UpgradeDialog(activity)
    }
}
