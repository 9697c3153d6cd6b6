package yo.host.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.ServiceCompat

import app.forecast2.OngoingNotificationController
import app.host.startup.AppContext
import rs.lib.mp.event.EventListener

/**
 * The foreground service that keeps the ongoing weather notification; enabled and debug are set
 * at start. Its [OngoingNotificationController] posts the notification and keeps it up to date;
 * when the host's [OngoingNotificationServiceController] no longer runs it (the notification turned
 * off), the service leaves the foreground with its notification and stops.
 */
class OngoingNotificationService : Service() {
    private var controller: OngoingNotificationController? = null
    private val hostListener = EventListener<Any?> {
        if (!AppContext.getInstance().notificationController.isStarting()) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        controller = OngoingNotificationController(this).also { it.onCreate(); it.start() }
        AppContext.getInstance().notificationController.events.add(hostListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        controller?.onStartCommand(intent)
        return START_STICKY
    }

    override fun onDestroy() {
        AppContext.getInstance().notificationController.events.remove(hostListener)
        controller?.stop()
        isRunning = false
        super.onDestroy()
    }

    companion object {
        @JvmField
        var enabled: Boolean = false

        @JvmField
        var debug: Boolean = false

        /** True between the service's onCreate and onDestroy. */
        @JvmField
        var isRunning: Boolean = false
    }
}
