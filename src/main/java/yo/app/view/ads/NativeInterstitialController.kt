/*
 * Native ad dialog shown as an interstitial; it can't be cancelled or closed with back. Each
 * button only dismisses it, and the remove-ads button opens the purchase screen first. The
 * activity stays running.
 */
package yo.app.view.ads

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import app.debug.MainFragment
import subscription.SubscriptionNavigator
import i18n.Strings
import yo.app.R

class NativeInterstitialController(fragment: MainFragment) :
    NativeSplashAdController(fragment, R.layout.native_interstitial_dialog_layout, R.id.frame_placeholder) {

    init {
        isDialogCancellable = false
        isBackClosing = false
    }

    private fun close() {
        dialog?.dismiss()
    }

    override fun doBuildDialog(dialogView: View): AlertDialog.Builder {
        val activity = fragment.requireActivity()
        val builder = AlertDialog.Builder(activity)

        // Tapping the image closes the ad like Skip.
        dialogView.findViewById<ImageView>(R.id.image_stub).setOnClickListener { close() }

        val removeAdsButton = dialogView.findViewById<Button>(R.id.remove_ads)
        removeAdsButton.text = Strings.translate("Remove ads")
        removeAdsButton.setOnClickListener {
            SubscriptionNavigator.openPurchaseScreen(activity, 0, 23)
            close()
        }

        val okButton = dialogView.findViewById<Button>(R.id.close_ad)
        okButton.text = Strings.translate("Skip")
        okButton.setOnClickListener { close() }

        return builder
    }
}
