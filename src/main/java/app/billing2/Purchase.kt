/*
 * Builds a purchase record from a raw JSON string and its signature: the two-argument constructor
 * stores both and then reads the fields out of the JSON. orderId and productId must be present, or
 * checkNotNull throws during construction. Every other field falls back to null, -1 or false when
 * absent. Equality and hashing rest only on the raw JSON and signature, not on the parsed fields.
 */
package app.billing2

import android.text.TextUtils
import kotlinx.serialization.json.JsonElement
import json.JsonHelper

internal class Purchase {
    lateinit var orderId: String

    var originalJson: String? = null
        private set

    /**
     * -1 stays when the JSON has no purchaseState, and it is the value for the no-argument
     * constructor.
     */
    var purchaseState = -1
        private set

    var token: String? = null
        private set

    var signature: String? = null
        private set

    lateinit var sku: String

    /**
     * true only for the no-argument constructor; parsing sets false when the key is missing.
     */
    var autoRenewing: Boolean = true
        private set

    private var packageName: String? = null
    private var purchaseId: String? = null

    constructor()

    constructor(originalJson: String, signature: String) {
      this.originalJson = originalJson
      this.signature = signature
      parseJson(JsonHelper.parse(originalJson))
    }

    private fun parseJson(json: JsonElement) {
      orderId = checkNotNull(JsonHelper.getString(json, "orderId"))
      sku = checkNotNull(JsonHelper.getString(json, "productId"))
      packageName = JsonHelper.getString(json, "packageName")
      purchaseState = JsonHelper.getInt(json, "purchaseState", -1)
      // "token" wins when both keys are present; "purchaseToken" is read only if "token" is
      // absent.
      token = JsonHelper.getString(json, "token") ?: JsonHelper.getString(json, "purchaseToken")
      purchaseId = JsonHelper.getString(json, "purchaseId")
      autoRenewing = JsonHelper.getBoolean(json, "autoRenewing", false)
    }

    public override fun equals(o: Any?): Boolean {
      if (this === o) return true
      if (o !is Purchase) return false
      return TextUtils.equals(originalJson, o.originalJson) && TextUtils.equals(signature, o.signature)
    }

    /**
     * Hashes only originalJson, which agrees with equals because equal purchases share the same
     * JSON.
     */
    public override fun hashCode(): Int {
      return if (originalJson != null) originalJson!!.hashCode() else 0
    }

    override fun toString(): String {
      return "Purchase. Json: $originalJson"
    }
}
