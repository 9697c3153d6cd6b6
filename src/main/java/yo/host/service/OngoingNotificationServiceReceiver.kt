/*
 * Handles the package-scoped START broadcast by asking the app's service controller to retry
 * through onAlarm. scheduleAlarm arms that broadcast as an exact alarm one second ahead.
 */
package yo.host.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import log.Log2
import device.AlarmUtils
import app.device.getBroadcastPendingIntent
import app.host.startup.AppContext

class OngoingNotificationServiceReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log2.debug("OngoingNotificationServiceReceiver", "onReceive: $intent")
        if (intent == null) return
        val action = intent.action
        if ("yo.host.service.START" == action) {
            (AppContext.getInstance().foregroundService as? OngoingNotificationServiceController)?.onAlarm()
        }
    }

    companion object {
        fun scheduleAlarm(context: Context) {
            val canScheduleExactAlarms = AlarmUtils.canScheduleExactAlarms(context)
            Log2.debug("OngoingNotificationServiceReceiver", "scheduleAlarm: canScheduleExactAlarms=$canScheduleExactAlarms")
            // Without exact-alarm permission, no retry is scheduled at all.
            if (!canScheduleExactAlarms) return
            val timeBetweenStarts = 1000L
            val receiverIntent = Intent(context, OngoingNotificationServiceReceiver::class.java)
            receiverIntent.setPackage(context.packageName)
            receiverIntent.action = "yo.host.service.START"
            // Fixed request code 42 with FLAG_CANCEL_CURRENT makes a new schedule replace any
            // pending one rather than add a second.
            val alarmIntent = getBroadcastPendingIntent(context, 42, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT)
            AlarmUtils.scheduleExact(context, System.currentTimeMillis() + timeBetweenStarts, alarmIntent)
        }
    }
}
