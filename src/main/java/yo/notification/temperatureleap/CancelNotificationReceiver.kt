/*
 * Broadcast receiver that dismisses the notification with id 33. When it receives a null context
 * it has nothing to act on and returns.
 */
package yo.notification.temperatureleap

import core.Logger
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CancelNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.info("CancelTemperatureLeapNotificationReceiver", "onReceive")
        if (context == null) return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        notificationManager.cancel(33)
    }
}
