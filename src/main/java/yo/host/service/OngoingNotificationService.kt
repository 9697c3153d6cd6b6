package yo.host.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import app.forecast2.OngoingNotificationController

/**
 * The foreground service that keeps the ongoing weather notification; enabled and debug are set
 * at start. Its [OngoingNotificationController] posts the notification and keeps it up to date.
 */
class OngoingNotificationService : Service() {
    private var controller: OngoingNotificationController? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        controller = OngoingNotificationController(this).also { it.onCreate(); it.start() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        controller?.onStartCommand(intent)
        return START_STICKY
    }

    override fun onDestroy() {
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
