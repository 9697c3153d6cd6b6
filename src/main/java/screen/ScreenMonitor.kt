/*
 * Tracks whether the device screen is on. isScreenOn asks the power service directly. The two
 * signals are fed by one broadcast receiver, which is registered lazily the first time either
 * signal is requested and is never unregistered.
 */
package screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import androidx.core.content.ContextCompat
import rs.lib.mp.event.Signal
import system.AppHolder

/**
 * Tells whether the device's screen is on, and signals when it turns on or off. The screen
 * broadcasts are listened to from the first time a signal is asked for.
 */
object ScreenMonitor {
    private val onSignal = Signal<Any?>()
    private val offSignal = Signal<Any?>()
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> onSignal.dispatch(null)
                Intent.ACTION_SCREEN_OFF -> offSignal.dispatch(null)
            }
        }
    }

    private val context: Context
        get() = AppHolder.get().context

    /**
     * Reads the power service on every call, so it answers even before any signal was requested.
     */
    @JvmStatic
    val isScreenOn: Boolean
        get() = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive

    @JvmStatic
    fun screenOnSignal(): Signal<Any?> {
        register()
        return onSignal
    }

    @JvmStatic
    fun screenOffSignal(): Signal<Any?> {
        register()
        return offSignal
    }

    private fun register() {
        if (registered) return
        // The flag is set before registering, so asking for both signals registers the receiver
        // just once.
        registered = true
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        // Screen on and off broadcasts reach only receivers registered at run time.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
