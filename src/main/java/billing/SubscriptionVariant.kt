package billing

/**
 * One choice of the subscription picker: its period and the texts of its row. The price comes
 * from the store's product ([skuDetails]) when there is one.
 */
class SubscriptionVariant(val period: Period) {
    var duration: String = ""
    var summary: String = ""
    var price: String = ""

    /** The price before a sale, struck through; empty when there is no sale. */
    var oldPrice: String = ""

    /** False when the store lacks the product or it is the active purchase. */
    var isAvailable: Boolean = false

    var skuDetails: SkuDetailsItem? = null

    /**
     * Takes the price again from the store's product.
     */
    fun refresh() {
        val details = skuDetails ?: return
        price = details.price
    }
}
