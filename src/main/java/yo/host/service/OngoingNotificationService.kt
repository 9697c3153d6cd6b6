package yo.host.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The foreground service that keeps the ongoing weather notification; enabled and debug are set
 * at start.
 */
class OngoingNotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
    }

    override fun onDestroy() {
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
