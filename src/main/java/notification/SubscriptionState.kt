package notification

import yo.lib.mp.model.YoModel

/**
 * The user's subscription history as the upsell rows read it, from the licence manager's billing
 * model; with no billing model nothing has been tried.
 */
object SubscriptionState {
    @JvmStatic
    val hasUserTriedIntroductorySubscription: Boolean
        get() = YoModel.licenseManager.billingModel?.hasUserTriedIntroductorySubscription == true
}
