package yo.lib.mp.model

import i18n.Strings
import java.util.Locale
import rs.lib.mp.event.Signal
import time.TimeUtils
import yo.lib.mp.model.location.LocationConstants

/**
 * Whether the user has the unlimited app: the unlimited edition, an unlimited subscription or the
 * unlock for people, and the free trial of it. Nothing else unlocks it.
 */
class LicenseManager {
    /** Dispatched when the unlimited or trial state changes. */
    @JvmField
    val onChange = Signal<Any?>()

    @JvmField
    var billingModel: IBillingModel? = null

    val isUnlimited: Boolean
        get() {
            val b = billingModel
            return YoModel.edition == Edition.UNLIMITED ||
                (b != null && (b.isUnlimitedSubscribed || b.isUnlockedForPeople))
        }

    private var knownUnlimited: Boolean? = null

    val isFree: Boolean
        get() = !isUnlimited

    /**
     * A trial of the unlimited app runs for [TRIAL_DAYS] days from its start.
     */
    val isTrial: Boolean
        get() {
            val start = YoModel.settings.getLong(KEY_TRIAL_START, 0L)
            if (TimeUtils.isUnset(start)) return false
            return TimeUtils.now() < start + TRIAL_DAYS * DAY_MS
        }

    /**
     * A Russian-speaking user whose device is set to a country outside the CIS.
     */
    val isRussianNotCisUser: Boolean
        get() = Strings.isRussian() && !LocationConstants.isCisCountryCode(Locale.getDefault().country)

    /**
     * Where the store can't take payments (Russia), the remote config may let the user unlock the
     * unlimited app for free instead of buying it.
     */
    val canUnlockForPeople: Boolean
        get() = YoModel.remoteConfig.getBoolean("can_unlock_for_ru") && Locale.getDefault().country == "RU"

    /** Whether the user has paid to be rid of ads: the unlimited subscription removes them. */
    val isNoAdsPurchased: Boolean
        get() = billingModel?.isUnlimitedSubscribed == true

    /** A sale of the subscription is on while the remote config gives a discount. */
    val isSaleMode: Boolean
        get() = YoModel.remoteConfig.getDiscountPercent() != 0L

    /** The feature id under which the running sale is marked seen; null while no sale is on. */
    val discountSaleFeatureId: String?
        get() = if (isSaleMode) "discount_sale_" + YoModel.remoteConfig.getDiscountPercent() else null

    /** The number of forecast days a free user sees; 0 means no limit. */
    val limitedDaysCount: Int
        get() = if (isFree) YoModel.remoteConfig.getLongParameter("free_forecast_days_count").toInt() else 0

    /**
     * True when the unlimited app comes from a subscription.
     */
    fun isSubscriptionPowered(): Boolean = billingModel?.isUnlimitedSubscribed == true

    /** Works out the unlimited state at start and tells the listeners. */
    fun start() {
        updateUnlimited()
    }

    /** Tells the listeners when the purchases have changed whether the app is unlimited. */
    fun updateUnlimited() {
        val value = isUnlimited
        if (value == knownUnlimited) return
        knownUnlimited = value
        onChange.dispatch(null)
    }

    /** Starts the trial again from now. */
    fun resetTrialStart() {
        YoModel.settings.setLong(KEY_TRIAL_START, TimeUtils.now())
        onChange.dispatch(null)
    }

    fun discardTrial() {
        YoModel.settings.remove(KEY_TRIAL_START)
        onChange.dispatch(null)
    }

    companion object {
        const val TRIAL_DAYS = 3L
        private const val DAY_MS = 86400000L
        private const val KEY_TRIAL_START = "trialStartGmt"
    }
}
