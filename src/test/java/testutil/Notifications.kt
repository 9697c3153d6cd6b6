package testutil

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import app.forecast2.OngoingNotificationController
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import yo.host.service.OngoingNotificationService

/**
 * The ongoing notification's service, started from the [request] that the program made, as
 * Android would; called, it gives the notification as it is posted at the time of the call.
 */
class OngoingNotification(request: Intent) : () -> Notification? {
    val service: ServiceController<OngoingNotificationService> =
        Robolectric.buildService(OngoingNotificationService::class.java, request).create().startCommand(0, 1)
    private val app = RuntimeEnvironment.getApplication()

    override fun invoke(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(OngoingNotificationController.getNotificationId(app))
}

/** Starts the ongoing notification's service from the [request] that the program's start made. */
fun startOngoingNotification(request: Intent) = OngoingNotification(request)
