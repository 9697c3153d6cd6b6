/*
 * Reports network connectivity changes and answers whether a usable network is present. On first
 * access it registers once, either with a NetworkCallback for four transport types or, below API
 * 21, with a connectivity broadcast receiver. Every path fires connectivityEvent without a
 * payload, so listeners call isConnected to learn the state, which is queried fresh each time.
 */
package app.config

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import core.AppContext
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import rs.lib.mp.event.Signal

object ConnectivityMonitor {
    /**
     * Callback dispatches are posted through the clock's thread controller, while the broadcast
     * path dispatches directly inside onReceive.
     */
    val connectivityEvent = Signal<Any?>()

    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                connectivityEvent.dispatch()
            }
        }
    }

    /**
     * Kotlin runs this on first access, so touching connectivityEvent or isConnected is enough to
     * start listening.
     */
    init {
        registerCallbacks()
    }

    private fun registerCallbacks() {
        val context = AppContext.getContext()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= 21) {
                val connectivityCallback: ConnectivityCallback = ConnectivityCallback()
                // A network matching any added transport satisfies the request, so onAvailable and
                // onLost fire for each matching network, not only the default one.
                val builder = NetworkRequest.Builder()
                .addTransportType(0).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            try {
                cm.registerNetworkCallback(builder.build(), connectivityCallback)
            } catch (e: SecurityException) {
                // Failure is only logged, and no listener remains, so connectivityEvent stays
                // silent.
                Log2.error("registerNetworkCallback() failed. Security Exception, $e")
            }
        } else if (Build.VERSION.SDK_INT >= 24) {
            cm.registerDefaultNetworkCallback(ConnectivityCallback())
        } else {
            // Reached only below API 21.
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            context.registerReceiver(connectivityReceiver, filter)
        }

    }

    class ConnectivityCallback(): ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            Clock.getThreadController().post {
                connectivityEvent.dispatch()
            }
        }

        override fun onLost(network: Network) {
            Clock.getThreadController().post {
                connectivityEvent.dispatch()
            }
        }
    }


    fun isConnected():Boolean {
        val context = AppContext.getContext()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // From API 29 the answer comes from the active network's capabilities: none gives false,
        // otherwise it is true when any of the four transports the callback requests is present.
        if (Build.VERSION.SDK_INT >= 29) {
            val capabilities: NetworkCapabilities?
            try {
                capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
            } catch (e: SecurityException) {
                // treated as connected when the network state cannot be read
                ErrorReporter.Debug.report(e)
                return true
            }
            if (capabilities == null) return false
            return (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(0) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        }

        // Older releases use the active NetworkInfo, and no active network counts as disconnected.
        val activeNetwork = cm.activeNetworkInfo
        val classicConnected = activeNetwork != null && activeNetwork.isConnected()

        Log2.info("isConnected, Classic=" + classicConnected + ", activeNetwork=" + activeNetwork)
        return classicConnected
    }
}
