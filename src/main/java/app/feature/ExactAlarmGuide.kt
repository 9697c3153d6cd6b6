/*
 * Asks the user to allow exact alarms when the system does not yet permit them. onActivate checks
 * the permission first and completes at once if it is granted. Otherwise it shows the dialog from
 * ExactAlarmDialog, whose action opens the system screen for the exact-alarm request. The dialog
 * is held in a field so onDeactivate can close it. Any dismissal completes the guide.
 */
package app.feature

import guide.Guide

import alarm.ExactAlarmDialog
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AlertDialog
import device.AlarmUtils
import yo.app.MainActivity2

/**
 * Guide to help user to make the app able to use exact alarm.
 */
class ExactAlarmGuide(controller: AndroidGuideController) : Guide(controller) {

    /**
     * Holds the open dialog only while it is shown; onDeactivate clears it.
     */
    private var dialog: AlertDialog? = null

    init {
        isStarted = true
    }

    private fun showDialog() {
        val window = controller.window as MainActivity2
        val activity = window.fragment.requireActivity()
        // The lambda runs when the user accepts in the dialog and sends them to the system's
        // exact-alarm settings.
        val dialog = ExactAlarmDialog.createDialog(activity) {
            requestExactAlarmPermission(activity)
        }
        dialog.setOnDismissListener { onDismissed(it) }
        this.dialog = dialog
        dialog.show()
    }

    private fun onDismissed(di: DialogInterface) {
        complete()
    }

    override fun onActivate() {
        val activity = controller.window as MainActivity2
        // If exact alarms are already allowed, no dialog is shown and the guide completes
        // here.
        if (AlarmUtils.canScheduleExactAlarms(activity.context)) {
            complete()
            return
        }

        showDialog()
    }

    override fun onDeactivate() {
        // Dismissing here also fires the dismiss listener, so deactivation completes the guide as
        // well.
        dialog?.let {
            it.dismiss()
            dialog = null
        }
    }

    private fun requestExactAlarmPermission(activity: Activity) {
        // Throws IllegalStateException below API 31, where this settings action is not available.
        check(Build.VERSION.SDK_INT >= 31)
        val intent = Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
        activity.startActivity(intent)
    }
}
