package app.billing

import billing.AndroidBillingService
import billing.SkuDetailsItem
import android.app.Activity
import android.content.Intent
import rs.lib.mp.event.Signal
import rs.lib.mp.task.FunctionTask
import rs.lib.mp.task.Task2

/**
 * Stand-in: billing client with no store. It never connects, purchases nothing and always reports empty
 * lists.
 */
class StubBillingService : AndroidBillingService {

    private val purchases: List<Any> = emptyList()
    private val skus: List<Any> = emptyList()
    private val pendingSkus: List<Any> = emptyList()
    private val onSubscriptionChange: Signal<Any?> = Signal()

    private var restoring = false

    /** No store answers the SKU queries, so there are no products. */
    override val skuDetails: List<SkuDetailsItem> = emptyList()

    /** Nothing can be bought: the purchase goes where launchPurchase sends it, nowhere. */
    override fun startPurchase(activity: Activity, requestCode: Int, sku: String, oldSku: String?, purchaseType: String) {
        launchPurchase(activity, requestCode, sku, oldSku, purchaseType)
    }

    override fun handleActivityResult(data: Intent?) {
        handleIntent(data)
    }

    override fun setRestoring(restoring: Boolean) {
        this.restoring = restoring
    }

    override fun connect(connectOnStart: Boolean) {
    }

    override fun querySkuDetails(queryDetails: Boolean, subSkus: ArrayList<String>): Task2 {
        // The returned task does nothing, so SKU queries finish without data.
        return FunctionTask {
        }
    }

    override fun launchPurchase(activity: Activity, requestCode: Int, skuId: String, oldSkuId: String?, billingType: String) {

    }

    override fun getPurchases(): List<Any> {
        return purchases
    }

    override fun getPendingPurchases(): List<Any> {
        return pendingSkus
    }

    override fun handleIntent(intent: Intent?) {
    }

    /** There is no store to ask: the purchases stay empty and nothing is reported. */
    override fun requestSubscriptionCheck(force: Boolean) {
    }

    /**
     * Nothing ever dispatches this signal, so purchase listeners never run.
     */
    override fun getOnPurchasesUpdated(): Signal<Any?> {
        return onSubscriptionChange;
    }
}
