/*
 * Adapts the Google licensing service helper to the app's PaywallService. initialize creates the
 * helper and starts a license check whose outcomes go to the caller's PaywallCallback. showPaywall
 * passes a PendingIntent to that helper, and dispose releases it. initialize must therefore run
 * before showPaywall.
 */
package licensing

import paywall.PaywallService
import android.app.PendingIntent
import android.content.Context
import android.content.IntentSender
import com.google.licensingservicehelper.LicensingServiceCallback
import com.google.licensingservicehelper.LicensingServiceHelper
import log.Log2

class LicensingPaywall : PaywallService {
    private var helper: LicensingServiceHelper? = null

    override fun showPaywall(pendingIntent: PendingIntent) {
        try {
            // checkNotNull throws IllegalStateException when initialize has not run or dispose has
            // cleared the helper. Only a failed intent send is caught and logged.
            checkNotNull(helper).showPaywall(pendingIntent);
        } catch (e: IntentSender.SendIntentException) {
            Log2.error("Error launching paywall");
        }
    }

    override fun initialize(context: Context, publicKey: String, callback: PaywallService.PaywallCallback) {
        helper = LicensingServiceHelper(context, publicKey);

        try {
            helper!!.checkLicense(LicenseCallback(callback));
        } catch (e: SecurityException) {
            // A SecurityException from the check reaches the callback as an error with that fixed
            // text instead of propagating.
            callback.onError("SecurityException");
        }
    }

    override fun dispose() {
        helper?.onDestroy()
        helper = null
    }

    private inner class LicenseCallback(private val callback: PaywallService.PaywallCallback) : LicensingServiceCallback {
        override fun allow(payloadJson: String) {
            callback.onAllow()
            Log2.info(String.format("Google, allow access\nPayload: %s", payloadJson))
        }

        override fun applicationError(errorMessage: String) {
            callback.onError(errorMessage)
        }

        override fun dontAllow(pendingIntent: PendingIntent) {
            callback.onDontAllow(pendingIntent)
        }
    }
}
