package notification

import android.content.Context
import android.content.Intent
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timer.DelayTimer

/**
 * In-process counterpart of the notification work: when workers are off (SystemFlags.useWorkers
 * false) the host starts it, and every [INTERVAL_MS] it asks the ongoing notification to refresh
 * through the app's own "yo.notification.UPDATE" broadcast, while that notification is enabled.
 */
class Notifier(private val context: Context) {
    private var timer: DelayTimer? = null

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            onTick()
        }
    }

    val isStarted: Boolean
        get() = timer != null

    fun start() {
        if (timer != null) return
        Logger.info(TAG, "start")
        // repeatCount 0 keeps the timer ticking until stop()
        val t = DelayTimer(INTERVAL_MS, 0)
        t.onTick.add(tickListener)
        t.start()
        timer = t
    }

    fun stop() {
        val t = timer ?: return
        Logger.info(TAG, "stop")
        t.onTick.remove(tickListener)
        t.stop()
        timer = null
    }

    private fun onTick() {
        if (!NotificationOptions.isOngoingNotificationEnabled) return
        val intent = Intent(ACTION_UPDATE)
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    companion object {
        private const val TAG = "Notifier"
        const val ACTION_UPDATE = "yo.notification.UPDATE"
        const val INTERVAL_MS = 15 * 60 * 1000L
    }
}
