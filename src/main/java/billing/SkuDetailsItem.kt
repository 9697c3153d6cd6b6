package billing

import org.json.JSONObject

/**
 * A product as the store describes it: its id (SKU), shown price and title.
 */
class SkuDetailsItem(
    val sku: String,
    val price: String,
    val title: String,
) {
    companion object {
        /**
         * Reads the store's product JSON ("productId", "price", "title").
         */
        @JvmStatic
        fun fromJson(json: JSONObject): SkuDetailsItem {
            return SkuDetailsItem(json.getString("productId"), json.optString("price"), json.optString("title"))
        }
    }
}
