package app.feature

import app.bridge.Analytics
import billing.PermissionUtils

/**
 * Opened by a "sale" notification: when launched it opens the purchase screen in sale mode (as a
 * sale reminder) and ends.
 */
class SubscriptionGuide(host: StartupGuideController) : TimedLaunchController(host) {
    override fun launch() {
        val data = HashMap<String, Any?>()
        data["action"] = "open"
        Analytics.logEvent("sale_notification", data)
        val activity = (host as StartupGuideController).mainFragment.requireActivity()
        PermissionUtils.openSale(activity, true)
        finishGuide()
    }
}
