package billing

import N1.BillingClient
import android.app.Activity
import android.content.Intent

/**
 * The store's billing on Android: purchases go through a store activity whose result comes
 * back to the screen that started it, and the store's products are kept once queried.
 */
interface AndroidBillingService : BillingClient {
    /** The products that the last SKU query returned. */
    val skuDetails: List<SkuDetailsItem>

    fun startPurchase(activity: Activity, requestCode: Int, sku: String, oldSku: String?, purchaseType: String)

    /** The result of the store activity that startPurchase opened. */
    fun handleActivityResult(data: Intent?)

    /** While set, the purchases that the store reports are restored ones. */
    fun setRestoring(restoring: Boolean)
}
