package paywall

import android.app.PendingIntent
import android.content.Context

/**
 * A store's licence check: initialize starts the check and reports through the callback;
 * showPaywall shows the store's page that the refusal came with.
 */
interface PaywallService {
    fun initialize(context: Context, publicKey: String, callback: PaywallCallback)

    fun showPaywall(pendingIntent: PendingIntent)

    fun dispose()

    interface PaywallCallback {
        fun onAllow()

        fun onDontAllow(pendingIntent: PendingIntent)

        fun onError(message: String)
    }
}
