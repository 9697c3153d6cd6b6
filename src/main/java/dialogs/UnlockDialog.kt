package dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import yo.activity.subscription.SubscriptionActivity

/**
 * Offers the full version: a dialog with a title, a text and an unlock button that opens the
 * subscription screen on page [pageIndex] (-1: its first page), then runs the unlock callback.
 */
class UnlockDialog(private val activity: Activity, private val pageIndex: Int) {
    private var onUnlock: (() -> Unit)? = null

    fun setOnUnlock(block: () -> Unit) {
        onUnlock = block
    }

    fun create(title: String, text: String, buttonText: String): AlertDialog {
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(buttonText) { _, _ -> unlock() }
            .create()
    }

    private fun unlock() {
        val intent = Intent(activity, SubscriptionActivity::class.java)
        if (pageIndex >= 0) {
            intent.putExtra(SubscriptionActivity.PAGE_INDEX_KEY, pageIndex)
        }
        activity.startActivity(intent)
        onUnlock?.invoke()
    }
}
