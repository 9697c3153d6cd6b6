package billing

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import core.Logger
import yo.lib.mp.model.YoModel

/**
 * Opens the purchase screen (the subscription activity) and takes its result back. The screen is
 * named by its class name so that callers don't load it before it is opened.
 */
object PermissionUtils {
    private const val TAG = "PermissionUtils"
    const val SUBSCRIPTION_ACTIVITY = "yo.activity.subscription.SubscriptionActivity"

    // The extras the subscription activity reads.
    const val EXTRA_PAGE_INDEX = "pageIndex"
    const val EXTRA_SALE_MODE = "saleMode"
    const val EXTRA_REMINDER = "reminder"

    /** Request code of the sale screen opened by [openSale]. */
    const val SALE_REQUEST_CODE = 21

    fun createPurchaseIntent(activity: Activity, pageIndex: Int): Intent {
        val intent = Intent()
        intent.setClassName(activity, SUBSCRIPTION_ACTIVITY)
        intent.putExtra(EXTRA_PAGE_INDEX, pageIndex)
        return intent
    }

    /**
     * Opens the purchase screen at page [pageIndex]; its result comes back to the activity under
     * [requestCode], which also tells where the purchase was started from.
     */
    @JvmStatic
    fun openPurchase(activity: Activity, pageIndex: Int, requestCode: Int) {
        start(activity, createPurchaseIntent(activity, pageIndex), requestCode)
    }

    /**
     * Opens the purchase screen in sale mode; [reminder] tells it the user came from a sale reminder.
     */
    @JvmStatic
    fun openSale(activity: Activity, reminder: Boolean) {
        val intent = createPurchaseIntent(activity, 0)
        intent.putExtra(EXTRA_SALE_MODE, true)
        intent.putExtra(EXTRA_REMINDER, reminder)
        start(activity, intent, SALE_REQUEST_CODE)
    }

    /**
     * A purchase screen that finished with OK may have changed the licence: the licence manager
     * works out the unlimited state again and tells its listeners.
     */
    @JvmStatic
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int) {
        Logger.i(TAG, "handleActivityResult: requestCode=$requestCode, resultCode=$resultCode")
        if (resultCode == Activity.RESULT_OK) {
            YoModel.licenseManager.updateUnlimited()
        }
    }

    private fun start(activity: Activity, intent: Intent, requestCode: Int) {
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.error(e)
        }
    }
}
