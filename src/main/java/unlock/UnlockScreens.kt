package unlock

import android.app.Activity
import android.content.Intent
import subscription.SubscriptionNavigator

/**
 * Opens the screen where a locked landscape is unlocked: the purchase screen, as a screen of its
 * own ([open]) or over the current one on tablets ([showDialog]).
 */
object UnlockScreens {
    /** Opens the purchase screen on [pageIndex]; its result comes back with [requestCode] when that is not -1. */
    fun open(activity: Activity, pageIndex: Int, requestCode: Int) {
        if (requestCode >= 0) {
            SubscriptionNavigator.openPurchaseScreen(activity, pageIndex, requestCode)
        } else {
            activity.startActivity(SubscriptionNavigator.createIntent(activity, pageIndex))
        }
    }

    /** Opens the purchase screen on its first page as a new task over the current screen. */
    fun showDialog(activity: Activity) {
        val intent = SubscriptionNavigator.createIntent(activity, 0)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }
}
