package billing

import android.content.Context
import android.content.Intent
import android.net.Uri
import yo.lib.mp.model.YoModel

/**
 * The user's subscription as the licence manager's billing model knows it, and the store's
 * screen where the user manages it.
 */
object SubscriptionUtils {
    /** The id of the active subscription ("unlimited"), or null when none is active. */
    @JvmStatic
    fun getActiveSubscription(): String? {
        val billing = YoModel.licenseManager.billingModel ?: return null
        return if (billing.isUnlimitedSubscribed) "unlimited" else null
    }

    /** Opens the store's subscription management page for this app. */
    @JvmStatic
    fun createManageIntent(context: Context): Intent {
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=" + context.packageName)
        return Intent(Intent.ACTION_VIEW, uri)
    }
}
