package N1

import org.json.JSONException
import org.json.JSONObject

/**
 * A store purchase of a subscription, read from the purchase JSON that the store signed.
 */
class Subscription @Throws(JSONException::class) constructor(val json: String, val signature: String) {
    val sku: String?
    val purchaseTime: Long
    val purchaseState: Int
    val orderId: String?
    val purchaseToken: String?
    /** The store renews it at the end of each period; false once the user cancelled it. */
    val isAutoRenewing: Boolean

    /** Bought and not refunded: the store's purchase state 0 (1 cancelled, 2 pending). */
    val isActive: Boolean
        get() = purchaseState == 0

    init {
        val o = JSONObject(json)
        sku = o.optString("productId").ifEmpty { null }
        purchaseTime = o.optLong("purchaseTime")
        purchaseState = o.optInt("purchaseState")
        orderId = o.optString("orderId").ifEmpty { null }
        purchaseToken = o.optString("purchaseToken").ifEmpty { null }
        isAutoRenewing = o.optBoolean("autoRenewing")
    }
}
