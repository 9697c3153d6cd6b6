package testutil

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import app.forecast2.OngoingNotificationController
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.host.service.OngoingNotificationService

/**
 * Starts the ongoing notification's service from the [request] that the program's start made, as
 * Android would; the result gives the notification as it is posted at the time of each call.
 */
fun startOngoingNotification(request: Intent): () -> Notification? {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.buildService(OngoingNotificationService::class.java, request).create().startCommand(0, 1)
    val manager = app.getSystemService(NotificationManager::class.java)
    val id = OngoingNotificationController.getNotificationId(app)
    return { shadowOf(manager).getNotification(id) }
}
