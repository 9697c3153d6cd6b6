/*
 * Shows a one-button alert saying notifications are blocked; its button opens the app's
 * notification settings through DeviceUtils.
 */
package app.dialog

import app.device.DeviceUtils
import android.app.Activity
import android.app.AlertDialog
import i18n.Strings

class NotificationPermissionDialog(private val activity: Activity) {
    fun show() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(Strings.translate("YoWindow was not allowed to post notifications.") + " " + Strings.translate("Enable notifications in YoWindow system settings."))
        // The label comes from formatting the translated word into the translated "Open {0}"
        // pattern.
        builder.setPositiveButton(Strings.format("Open {0}", Strings.translate("Settings"))) { _, _ -> DeviceUtils.openAppNotificationSettings(activity) }
        builder.create().show()
    }
}
