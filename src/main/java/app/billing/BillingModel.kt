/*
 * Keeps the app's subscription state: the active purchase, the unlimited and unlocked-for-people
 * flags, a pending-change flag and whether an introductory subscription was tried. It also saves
 * and loads that state as JSON, and picks which monthly and yearly SKU to offer from a promo code
 * and remote config. setPurchase and setUnlockedForPeople are the entry points that change state.
 * They mark options dirty, run applyOptions, refresh the licence manager and dispatch
 * onSubscriptionChange. The pending flag set by setPurchase stays true until
 * completeSubscriptionChange clears it.
 */
package app.billing

import N1.Subscription
import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import notification.NotificationHolder
import org.json.JSONException
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.IBillingModel
import yo.lib.mp.model.YoModel

class BillingModel : IBillingModel {
    /**
     * Set to true by SubscriptionManager's purchase listener after each purchases update; nothing
     * in this class reads it.
     */
    @JvmField
    var needsRefresh: Boolean = false
    /**
     * Derived from whether a purchase exists, in loadFromJson and updateUnlimitedState; it is not
     * written by saveToJson.
     */
    private var myUnlimitedSubscribed = false
    /**
     * Set by setPurchase when the subscription appears, disappears or changes SKU. Only
     * completeSubscriptionChange clears it, and it is persisted as "changePending".
     */
    private var myIsSubscriptionChangePending = false


    /**
     * Active unlimited subscription
     */
    private var purchase: Subscription? = null

    private var myUnlimitedForPeopleUnlocked = false

    /**
     * Dispatched with a null payload by setUnlockedForPeople and by setPurchase when the SKU
     * changes.
     */
    private var myOnSubscriptionChange: Signal<Any?> = Signal()

    override fun setOnSubscriptionChange(value: Signal<Any?>) {
        myOnSubscriptionChange = value
    }

    override fun getOnSubscriptionChange(): Signal<Any?> {
        return myOnSubscriptionChange
    }

    private var myHasUserTriedIntroductorySubscription = false;
    override fun setHasUserTriedIntroductorySubscription(valueb: Boolean) {
        myHasUserTriedIntroductorySubscription = valueb
    }
    override fun getHasUserTriedIntroductorySubscription(): Boolean {
        return myHasUserTriedIntroductorySubscription
    }

    /**
     * True if unlimited version is unlocked (subscription).
     */
    override fun isUnlimitedSubscribed(): Boolean {
        return myUnlimitedSubscribed
    }

    fun getPurchase(): Subscription? {
        return purchase
    }

    /** The coupon the user entered; "yo2021" gives the discounted yearly SKU. */
    var promoCode: String? = null

    val monthlySku: String get() {
        val monthSku = YoModel.remoteConfig.getString("month_sku") ?: "unlimited_monthly"
        return monthSku
    }
    /**
     * Chosen in order. The promo code wins first. Next, a nonzero sale discount gives
     * sale_year_sku, or "yearly_40_off" when that is null. Otherwise year_sku, or
     * "unlimited_yearly". For example, with no promo code and a nonzero discount, this returns the
     * sale SKU.
     */
    val yearlySku: String get() {
        val dayStr = promoCode
        if ("yo2021" == dayStr) {
            val ynewYearDate = "yearly_40_off"
            // The two promo SKU names differ by build flavour.
            if (BuildFlags.isPlayStore) return ynewYearDate
            return "one_year_40_off"
        }
        val yearSku = YoModel.remoteConfig.getString("year_sku") ?: "unlimited_yearly"

        val saleDiscount = YoModel.remoteConfig.getDiscountPercent()
        val saleYearSku = YoModel.remoteConfig.getString("sale_year_sku")
        return if (saleDiscount != 0L) {
            saleYearSku ?: "yearly_40_off"
        } else {
            yearSku
        }
    }

    override fun isUnlockedForPeople(): Boolean {
        return myUnlimitedForPeopleUnlocked
    }

    override fun setUnlimitedSubscribed(b: Boolean) {
        myUnlimitedSubscribed = b
    }

    /**
     * An unchanged value returns early, so listeners are not notified twice. markDirty must come
     * before applyOptions, or applyOptions returns without doing anything.
     */
    override fun setUnlockedForPeople(b: Boolean) {
        if (myUnlimitedForPeopleUnlocked == b) return
        myUnlimitedForPeopleUnlocked = b
        markDirty()
        applyOptions()
        YoModel.licenseManager.updateUnlimited()
        getOnSubscriptionChange().dispatch(null)
    }

    fun isChangePending(): Boolean {
        return myIsSubscriptionChangePending
    }

    /**
     * Flags go at the top level of parent, and the purchase and signature go under "subscription".
     * The signature is first written as null, so it is only set together with a purchase whose
     * JSON parses.
     */
    fun saveToJson(parent: MutableMap<String, JsonElement>) {
        val subscriptionJsonObject = JsonUtils.getOrCreateMap(parent, "subscription")

        JsonUtils.putBoolean(parent, "changePending", myIsSubscriptionChangePending)
        JsonUtils.putString(subscriptionJsonObject, "signature", null)

        JsonUtils.putBoolean(parent, "unlockedForPeople", myUnlimitedForPeopleUnlocked)
        JsonUtils.putBoolean(parent, "hasUserTriedIntroductorySubscription", getHasUserTriedIntroductorySubscription())

        val purchase: Subscription? = getPurchase()
        if (purchase != null) {
            // If the stored purchase text does not parse, nothing is written under "purchase". The
            // raw text is attached to the error report instead.
            val purchaseJsonObject: JsonObject? = JsonUtils.parseJsonObject(purchase.json)
            // check of purchase.json can be parsed to a new JSONObject
            if (purchaseJsonObject != null) {
                subscriptionJsonObject.put("purchase", purchaseJsonObject)
                JsonUtils.putString(subscriptionJsonObject, "signature", purchase.signature)
            } else {
                // purchase.json can not be parsed, log this
                ErrorReporter.setExtra("purchase-json", purchase.json)
                ErrorReporter.reportException(IllegalStateException("Failed to parse purchase json"))
            }
        }
    }

    /**
     * Reads the keys written by saveToJson. The purchase is cleared first and rebuilt only from a
     * stored purchase plus its signature. When the signature is missing, the method returns before
     * the last line, so the unlimited flag keeps its earlier value while purchase stays null.
     */
    fun loadFromJson(jObj: JsonObject?) {
        val subscriptionJsonObject = JsonUtils.findJsonObject(jObj, "subscription")
        myIsSubscriptionChangePending = JsonUtils.getBoolean(jObj, "changePending", false)
        myUnlimitedForPeopleUnlocked = JsonUtils.getBoolean(jObj, "unlockedForPeople", false)
        setHasUserTriedIntroductorySubscription(
            JsonUtils.getBoolean(
                jObj,
                "hasUserTriedIntroductorySubscription",
                false
            )
        )

        val purchaseJsonObject = JsonUtils.findJsonObject(subscriptionJsonObject, "purchase")
        purchase = null
        if (purchaseJsonObject != null) {
            val signature = JsonUtils.getString(subscriptionJsonObject, "signature")
            if (signature == null) {
                ErrorReporter.reportException(IllegalStateException("Purchase signature is null"))
                return
            }
            val purchaseJson = JsonUtils.toJsonString(purchaseJsonObject)
            try {
                // If the Subscription constructor throws JSONException, the error is reported and
                // purchase stays null, so the model loads as not subscribed.
                purchase = Subscription(purchaseJson, signature)
            } catch (e: JSONException) {
                ErrorReporter.reportException(e)
            }
        }

        setUnlimitedSubscribed(getPurchase() != null)
    }

    private fun markDirty() {
        optionsDirty = true
    }

    /**
     * Does nothing until markDirty has run. It invalidates the notification controller and then
     * applies YoModel.options.
     */
    fun applyOptions() {
        if (!optionsDirty) return

        NotificationHolder.controller.invalidate()

        val options = YoModel.options
        options.apply()
    }


    /**
     * Sets active unlimited subscription or null.
     */
    fun setPurchase(h: Subscription?) {
        // Unlocking for people goes through the licence manager's billing model, not necessarily
        // this instance. It happens for any non-null purchase, even one identical to the current
        // purchase.
        if (YoModel.licenseManager.canUnlockForPeople && h != null) {
            val billingModel = YoModel.licenseManager.billingModel
            checkNotNull(billingModel) { "Required value was null." }
            billingModel.setUnlockedForPeople(true)
        }
        val current = this.purchase
        // A null purchase arriving when none is held changes nothing.
        if (current == null && h == null) {
            return
        }
        var sameSku = false
        if (h != null && current != null) {
            sameSku = h.sku == current.sku
            // An identical purchase (same SKU, time, state, order id and token) is ignored
            // entirely.
            if (sameSku && h.purchaseTime == current.purchaseTime && h.purchaseState == current.purchaseState && h.orderId == current.orderId
                && h.purchaseToken == current.purchaseToken) return
        }

        this.purchase = h

        markDirty()
        applyOptions()

        // If only the details changed, for example a new token on the same SKU, the new purchase
        // is stored and options are applied. The unlimited flag, pending flag and signal are left
        // alone. Switching monthly to yearly, or gaining or losing a purchase, goes on to the
        // steps below.
        if (sameSku) return

        updateUnlimitedState()

        this.myIsSubscriptionChangePending = true
        getOnSubscriptionChange().dispatch(null)
    }

    /**
     * Refreshes the licence manager only when the unlimited flag actually flips.
     */
    private fun updateUnlimitedState() {
        val unlimited: Boolean = getPurchase() != null
        if (this.isUnlimitedSubscribed() == unlimited) return
        this.setUnlimitedSubscribed(unlimited)
        YoModel.licenseManager.updateUnlimited()
    }

    fun completeSubscriptionChange() {
        // Calling this without a pending change throws IllegalStateException.
        check(myIsSubscriptionChangePending) { "myIsSubscriptionChangePending is false" }

        myIsSubscriptionChangePending = false
        markDirty()
        applyOptions()
    }

    private var optionsDirty = false

    companion object {
        /** The app's billing model for the subscription store, read by the licence manager. */
        @JvmField
        val SUBSCRIPTION = BillingModel()
    }
}
