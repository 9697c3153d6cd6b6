/*
 * Shows a dialog warning that the alarm clock cannot ring because its notifications are off, and
 * decides when that warning is due. isAlarmGuideNeeded is the gate. onActivate stamps the shared
 * guide timestamp in GeneralOptions and then shows the dialog that createDialog builds. Dismissing
 * the dialog, through any button or by cancelling, completes the guide. The same timestamp is
 * reset by isAlarmGuideNeeded once notifications are back on.
 */
package app.feature

import guide.Guide

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.appcompat.app.AlertDialog
import app.device.DeviceUtils
import calendar.CalendarEvent
import i18n.Strings
import time.TimeUtils
import yo.app.AppResources
import yo.lib.mp.model.options.GeneralOptions

class AlarmClockGuide(controller: AndroidGuideController) : Guide(controller) {

    private fun showDialog() {
        // The controller is cast to AndroidGuideController, so this guide only works with that
        // controller type.
        val activity = (controller as AndroidGuideController).mainFragment.requireActivity()
        // Passing true adds the Skip button. createDialog sets no dismiss listener, so it is
        // attached here, where it completes the guide.
        val builder = AlarmClockGuide.createDialog(activity, true)
        builder.setOnDismissListener { dialog: DialogInterface -> onDismissed(dialog) }
        builder.create().show()
    }

    private fun onDismissed(di: DialogInterface) {
        complete()
    }

    override fun onActivate() {
        // The timestamp is stored before the dialog appears. The 24-hour throttle in
        // isAlarmGuideNeeded then counts from this activation, whether or not the user acts on the
        // dialog.
        val now = TimeUtils.now()
        GeneralOptions.alarmNotificationDisabledGuide.timestamp = now
        showDialog()
    }

    companion object {
        /**
         * Left empty on purpose: AlertDialog closes itself after a button click, and the dismiss
         * listener then completes the guide.
         */
        private fun onSkipClicked(di: DialogInterface, i: Int) {
            //nothing, dialog will close itself and dialog's dimiss listener will fire
        }

        private fun onOpenSettingsClicked(activity: Activity, di: DialogInterface, i: Int) {
            DeviceUtils.openAppNotificationSettings(activity)
        }

        @JvmStatic
        fun createDialog(activity: Activity, first: Boolean): AlertDialog.Builder {
            val title: String  = Strings.translate("Alarm Clock")

            val builder = AlertDialog.Builder(activity)
            builder.apply {
                setMessage(Strings.translate("Alarm Clock is not able to ring.") + " " + Strings.translate("Please, enable \"Alarm Clock\" notification"))
                setTitle(title)
                setIcon(AppResources.drawable.ic_alarm_gray600_24dp)
                setCancelable(true)
                if (first) {
                    setNegativeButton(Strings.translate("Skip")) { d, i -> onSkipClicked(d, i) }

                }

                setPositiveButton(Strings.format("Open {0}", Strings.translate("Settings"))) { dialog, which ->
                    onOpenSettingsClicked(activity, dialog, which)
                }

            }
            return builder
        }

        fun isAlarmGuideNeeded(context: Context): Boolean {
            // Below API 29 the guide is never needed.
            if (Build.VERSION.SDK_INT < 29) return false

            val queryResult = CalendarEvent.query(context.contentResolver, null, null, null)

            // With no calendar events returned by the query, there is nothing that could ring, so
            // no guide is shown.
            if (queryResult.size == 0) return false
            val enabled = DeviceUtils.isNotificationsEnabled(context)
            val channelEnabled = DeviceUtils.isChannelEnabled(context, "alarms")
            // Both the app's notifications and its "alarms" channel must be enabled for the alarm
            // to count as able to ring.
            if (enabled && channelEnabled) {
                // user turned on alarm notification and channel, reset the guide timestamp
                GeneralOptions.alarmNotificationDisabledGuide.timestamp = 0L
                return false
            }

            val now = TimeUtils.now()
            val timestamp = GeneralOptions.alarmNotificationDisabledGuide.timestamp
            // Shows again only if never stamped or if at least 86,400,000 ms have passed. For
            // example, stamped at 10:00 and checked at 09:59 the next day gives 86,340,000 ms, so
            // it returns false.
            return TimeUtils.isUnset(timestamp) || now - timestamp >= 24 * 60 * 60 * 1000
        }
    }
}
