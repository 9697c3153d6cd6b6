package app.device

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Creates the app's notification channels. Channels exist from Android 8 (API 26); creating one
 * that exists already only updates its name and description, the user's settings stay.
 */
object NotificationChannels {
    @JvmStatic
    fun createChannel(context: Context, id: String, name: String, description: String?, importance: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
        val channel = NotificationChannel(id, name, importance)
        if (description != null) channel.description = description
        manager.createNotificationChannel(channel)
    }
}
