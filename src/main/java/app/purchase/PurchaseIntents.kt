package app.purchase

import android.content.Context
import android.content.Intent

/**
 * Intents of the purchase screen: the subscription picker opened on a page ([pageIndex]; 0 is the
 * first plan page).
 */
object PurchaseIntents {
    private const val SUBSCRIPTION_ACTIVITY = "yo.activity.subscription.SubscriptionActivity"
    private const val PAGE_INDEX_KEY = "pageIndex"

    @JvmStatic
    fun createIntent(context: Context, pageIndex: Int): Intent =
        Intent().setClassName(context, SUBSCRIPTION_ACTIVITY).putExtra(PAGE_INDEX_KEY, pageIndex)
}
