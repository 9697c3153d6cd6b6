package subscription

import android.app.Activity
import android.content.Context
import android.content.Intent
import billing.PermissionUtils
import yo.lib.mp.model.YoModel

/**
 * Opens the subscription screen, on a given page and in sale mode while a sale is on.
 */
object SubscriptionNavigator {
    private const val ACTIVITY = PermissionUtils.SUBSCRIPTION_ACTIVITY
    private const val PAGE_INDEX_KEY = PermissionUtils.EXTRA_PAGE_INDEX
    private const val ARG_SALE_MODE = PermissionUtils.EXTRA_SALE_MODE

    @JvmStatic
    fun createIntent(context: Context, pageIndex: Int): Intent {
        val intent = Intent()
        intent.setClassName(context, ACTIVITY)
        intent.putExtra(PAGE_INDEX_KEY, pageIndex)
        intent.putExtra(ARG_SALE_MODE, YoModel.licenseManager.isSaleMode)
        return intent
    }

    /** Opens the subscription screen on [pageIndex]; its result comes back to [activity] with [requestCode]. */
    @JvmStatic
    fun openPurchaseScreen(activity: Activity, pageIndex: Int, requestCode: Int) {
        PermissionUtils.openPurchase(activity, pageIndex, requestCode)
    }

    /** Opens the first page; with [saleMode] the screen shows the sale. */
    @JvmStatic
    fun openSubscription(context: Context, saleMode: Boolean) {
        val intent = createIntent(context, 0)
        if (saleMode) intent.putExtra(ARG_SALE_MODE, true)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
