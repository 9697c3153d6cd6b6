/*
 * Warns that the ongoing temperature notification is enabled in the app's options but blocked by
 * the system. shouldShow checks that pair of flags. createDialog builds a dialog with a "Remind Me
 * Later" checkbox and a button that opens the most relevant notification settings. On any
 * dismissal, saveRemindLater records when to offer the dialog again and then runs the callback,
 * which completes the guide.
 */
package app.feature

import guide.Guide

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.device.DeviceUtils
import i18n.Strings
import notification.NotificationOptions
import yo.app.MainActivity2
import yo.app.AppResources
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

/**
 * Shows alert if user disabled the app notification, but status bar notification is turned on
 * in settings.
 */
class TemperatureNotificationGuide(controller: AndroidGuideController) : Guide(controller) {

    private fun showDialog() {
        val fragment = controller.window as MainActivity2
        val context = fragment.context
        // The callback runs from the dismiss listener, after the remind-later choice is saved.
        val dialog = createDialog(context) {
            complete()
        }
        dialog.create().show()
    }

    override fun onActivate() {
        showDialog()
    }

    companion object {
        fun shouldShow(): Boolean {
            return NotificationOptions.isOngoingNotificationEnabled && NotificationOptions.isOngoingNotificationSystemBlocked
        }

        /**
         * When the box is checked, the next offer is scheduled the current delta sessions ahead
         * and the stored delta doubles. For example, session 10 with delta 3 gives next launch 13
         * and stored delta 6. Unchecked stores -1 as the next launch count.
         */
        private fun saveRemindLater(checkBox: CheckBox, dismissed: () -> Unit, dialog: DialogInterface) {
            if (checkBox.isChecked) {
                val launchCount = GeneralSettings.getActivitySessionCount()
                val offerId = "temperatureNotificationMissing"
                val delta = GeneralOptions.getOfferLaunchDelta(offerId)
                GeneralOptions.setOfferLaunchDelta(offerId, delta * 2)
                GeneralOptions.setNextOfferLaunchCount(offerId, launchCount + delta)
            } else {
                GeneralOptions.setNextOfferLaunchCount("temperatureNotificationMissing", -1)
            }
            dismissed()
        }

        fun createDialog(context: Context, dismissed: () -> Unit): AlertDialog.Builder {
            val view = View.inflate(context, AppResources.layout.alert_check_box, null)
            val checkBox = view.findViewById<CheckBox>(AppResources.id.alert_checkbox)
            // Checked by default, so simply closing the dialog schedules a later reminder.
            checkBox.isChecked = true
            checkBox.text = Strings.translate("Remind Me Later")
            val title  = Strings.translate("Temperature is gone from the status bar.")

            val builder = AlertDialog.Builder(context)
            builder.apply {
                setMessage(Strings.translate("Cause: notifications were disabled for YoWindow.") + "\n                    \n" +
                        Strings.translate("Enable notifications to display the temperature.")
                )
                setTitle(title)
                setIcon(AppResources.drawable.ic_yowindow_circle_icon)
                setCancelable(true)
                setView(view)
                setPositiveButton(Strings.format("Open {0}", Strings.translate("Notification Settings"))) { _, _ ->
                    openNotificationSettings(context)
                }
                // Fires on every close, including after the settings button, so the checkbox state
                // is always saved.
                setOnDismissListener {
                    saveRemindLater(checkBox, dismissed, it)
                }
            }

            return builder
        }

        private fun openNotificationSettings(context: Context) {
            val notificationsEnabled = DeviceUtils.isNotificationsEnabled(context)
            val channelEnabled = DeviceUtils.isChannelEnabled(context, "prima")

            // If the app's notifications are off, app settings are opened. If they are on but the
            // "prima" channel is off, that channel's settings are opened. If both are enabled, app
            // settings are opened.
            if (!notificationsEnabled) {
                DeviceUtils.openAppNotificationSettings(context)
            } else if (!channelEnabled) {
                DeviceUtils.openChannelSettings(context, "prima")
            } else {
                DeviceUtils.openAppNotificationSettings(context)
            }
        }
    }
}
