package upsell

import android.app.Activity
import android.app.AlertDialog
import i18n.Strings
import yo.app.R

/**
 * Stand-in: the lifetime licence is sold in the store, which can't be reached here. Offering it
 * shows that the purchase is not available now; nothing is sold and the licence stays unpaid.
 */
object Upsell {
    @JvmStatic
    fun show(activity: Activity) {
        if (activity.isFinishing) return
        val b = AlertDialog.Builder(activity)
        b.setTitle(Strings.localize("Lifetime"))
        b.setMessage(activity.getString(R.string.upsell_unavailable))
        b.setPositiveButton(android.R.string.ok) { _, _ -> }
        b.create().show()
    }
}
