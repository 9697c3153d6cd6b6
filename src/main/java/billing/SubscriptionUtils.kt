package billing

import android.content.Context
import android.content.Intent
import yo.host.ui.options.SubscriptionSettingsActivity
import yo.lib.mp.model.YoModel

/**
 * The user's subscription as the licence manager's billing model knows it, and the screen where
 * the user manages it.
 */
object SubscriptionUtils {
    /** The id of the active subscription ("unlimited"), or null when none is active. */
    @JvmStatic
    fun getActiveSubscription(): String? {
        val billing = YoModel.licenseManager.billingModel ?: return null
        return if (billing.isUnlimitedSubscribed) "unlimited" else null
    }

    /** Opens the app's subscription screen, which changes the plan or hands over to the store's management. */
    @JvmStatic
    fun createManageIntent(context: Context): Intent = Intent(context, SubscriptionSettingsActivity::class.java)
}
