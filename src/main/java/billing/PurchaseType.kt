package billing

/**
 * The store's product kinds, as the billing service is asked to buy them.
 */
object PurchaseType {
    const val SUBSCRIPTION = "subs"
    const val IN_APP = "inapp"
}
