/*
 * Connects a billing client to the BillingModel. start() must run first: it takes the model from
 * NotificationHolder, registers the purchase listener, connects the client and starts the SKU
 * query. On each purchases update, the listener reduces the client's purchases to one subscription
 * and hands it to the model's setPurchase. It then records that an introductory subscription was
 * tried and flags the model for refresh. The class also builds the list of SKUs to query and the
 * store page for managing a subscription.
 */
package app.billing

import settings.AppSettings
import N1.BillingClient
import N1.Subscription
import billing.AndroidBillingService
import billing.SkuDetailsItem
import app.bridge.ErrorReporter
import notification.NotificationHolder
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel

class SubscriptionManager(val billingService: BillingClient) {
    var started: Boolean = false
        private set
    /**
     * Assigned in start() before the listener is registered, because the listener reads it.
     */
    lateinit var model: BillingModel

    fun start() {
        started = true
        this.model = NotificationHolder.billingModel
        billingService.getOnPurchasesUpdated().add2(purchaseListener)
        billingService.connect(true)
        createSkuQuery().start()
    }

    /**
     * Every entry from getPurchases is cast to Subscription. Any pending purchase throws before
     * the flags below are set.
     */
    private val purchaseListener =
        EventListener<Any?> { event ->
            val purchases = billingService.getPurchases().map { it as Subscription }
            val purchase = pickSubscription(purchases)
            model.setPurchase(purchase)

            val pendingPurchases: MutableList<Any?> = ArrayList<Any?>(billingService.getPendingPurchases())
            if (pendingPurchases.isNotEmpty()) {
                pendingPurchases.get(0)
                // pending purchases are not expected here
                throw NullPointerException()
            }
            model.setHasUserTriedIntroductorySubscription(true)

            model.applyOptions()
            model.needsRefresh = true
        }

    /**
     * The last purchase whose SKU contains "monthly" or "yearly" wins; if none matches, the result
     * is null. For example, with "unlimited_monthly" followed by "unlimited_yearly", the yearly
     * one is returned.
     */
    private fun pickSubscription(purchases: List<Subscription?>?): Subscription? {
        var purchase: Subscription? = null
        for (s: Subscription? in purchases!!) {
            val sku = s!!.sku!!
            if (sku.contains("monthly")
                || sku.contains("yearly")
            ) {
                purchase = s
            }
        }
        return purchase
    }


    /**
     * The SKU is appended unencoded; one store value gets its own scheme, and all others use the
     * https account page.
     */
    private fun buildManageUrl(sku: String?): String {
        if (YoModel.store == Store.HUAWEI) {
            return "pay://com.huawei.hwid.external/subscriptions?package=yo.app.free&appid=YOUR_HUAWEI_APP_ID&sku=" + sku
        }
        return "https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=yo.app.free"
    }

    fun openManagement(subscription: Subscription) {
        AppSettings.openUrl(buildManageUrl(subscription.sku))
    }

    /** The store's products that the last SKU query returned; none while billing is not Android's. */
    val skuDetails: List<SkuDetailsItem>
        get() = (billingService as? AndroidBillingService)?.skuDetails ?: emptyList()

    /**
     * Create SKU query task.
     *
     */
    fun createSkuQuery(): Task2 {
        val skuList = ArrayList<String>()
        val monthSku = YoModel.remoteConfig.getString("month_sku")
            ?: "unlimited_monthly"
        if ("" != monthSku) {
            skuList.add(monthSku)
        }
        val yearSku = YoModel.remoteConfig.getString("year_sku")
            ?: "unlimited_yearly"
            .also { ErrorReporter.reportException(IllegalStateException("yearSku is null")) }
        if ("" != yearSku) {
            skuList.add(yearSku)
        }
        val saleYearSku = YoModel.remoteConfig.getString("sale_year_sku") ?: "yearly_40_off"
        if ("" != saleYearSku) {
            skuList.add(saleYearSku)
        }
        if (YoModel.store == Store.HUAWEI) {
            skuList.add("one_year_40_off")
        }
        // The query task is added as a child of a new TaskBase. The caller starts it, as start()
        // does.
        val task = TaskBase()
        task.add(
            billingService.querySkuDetails(true, skuList)
        )
        return task
    }
}
