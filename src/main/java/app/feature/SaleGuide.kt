package app.feature

import app.bridge.Analytics
import billing.PermissionUtils
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

/**
 * Offers the sale: when launched it opens the purchase screen in sale mode and ends. The next offer
 * waits the offer's launch delta (in sessions), and the delta doubles each time.
 */
class SaleGuide(host: StartupGuideController) : TimedLaunchController(host) {
    override fun launch() {
        val data = HashMap<String, Any?>()
        data["action"] = "offer"
        Analytics.logEvent("sale_guide", data)
        val delta = GeneralOptions.getOfferLaunchDelta(OFFER_ID).coerceAtLeast(1L)
        GeneralOptions.setNextOfferLaunchCount(OFFER_ID, GeneralSettings.getActivitySessionCount() + delta)
        GeneralOptions.setOfferLaunchDelta(OFFER_ID, delta * 2)
        val activity = (host as StartupGuideController).mainFragment.requireActivity()
        PermissionUtils.openSale(activity, false)
        finishGuide()
    }

    companion object {
        private const val OFFER_ID = "sale"
    }
}
