package N1

import android.app.Activity
import android.content.Intent
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task2

/**
 * The store's billing client: connects, queries the SKUs, launches purchases and reports the
 * purchases it knows of.
 */
interface BillingClient {
    fun connect(connectOnStart: Boolean)

    fun querySkuDetails(queryDetails: Boolean, subSkus: ArrayList<String>): Task2

    fun launchPurchase(activity: Activity, requestCode: Int, skuId: String, oldSkuId: String?, billingType: String)

    fun getPurchases(): List<Any>

    fun getPendingPurchases(): List<Any>

    fun handleIntent(intent: Intent?)

    /** Asks the store for the user's subscriptions again; with [force] even when asked recently. */
    fun requestSubscriptionCheck(force: Boolean)

    /** Dispatched when the purchases have changed. */
    fun getOnPurchasesUpdated(): Signal<Any?>
}
