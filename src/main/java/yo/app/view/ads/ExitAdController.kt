/*
 * Shows the exit confirmation dialog, which wraps a native ad and appears when the user leaves the
 * app. Closing it through the image or the exit button tears down the ad and finishes the
 * activity. start() checks the license, options and launch count, and if they allow it, tries a
 * one-time ad preload after a delay. doBuildDialog() sets up the buttons on the view it is given.
 * The dialog, the native ad view and loadAd() come from NativeSplashAdController.
 */
package yo.app.view.ads

import timer.DelayTimer
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import app.debug.MainFragment
import ads.InterstitialAdOwner
import rs.lib.mp.event.EventListener
import subscription.SubscriptionNavigator
import yo.app.R
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import i18n.Strings

class ExitAdController(fragment: MainFragment) :
    NativeSplashAdController(fragment, R.layout.exit_ad_dialog_layout, R.id.frame_placeholder) {

    /**
     * Delay in ms before start() tries to preload the ad; dispose() cancels it if it has not fired
     * yet.
     */
    private var preloadTimer = DelayTimer(2000, 1)

    init {
        isDialogCancellable = true
    }

    /**
     * The activity is read before teardown, and a null activity just skips finishing. The ad
     * placeholder is emptied and the native ad view destroyed before the dialog is dismissed.
     */
    private fun finish() {
        val activity = fragment.activity

        isFinishing = true

        dialog?.findViewById<ViewGroup>(R.id.frame_placeholder)?.removeAllViews()
        destroyNativeAdView()
        dialog?.dismiss()

        activity?.finish()
    }

    override fun dispose() {
        super.dispose()

        if (preloadTimer.isRunning) preloadTimer.cancel()
    }

    /**
     * Back exits the app only while isBackClosing is set; otherwise the press is ignored here.
     */
    override fun doBackPressed() {
        if (isBackClosing) finish()
    }

    override fun doBuildDialog(dialogView: View): AlertDialog.Builder {
        var showCheckbox: Boolean = YoModel.remoteConfig.getBoolean("exit_ad_show_again_checkbox")
        val fromLaunch: Long = YoModel.remoteConfig.getLongParameter("exit_ad_hide_checkbox_launch_count")
        // Early sessions force showCheckbox on, which hides the remove-ads button: with a
        // threshold of 5, session 3 gives true and session 5 leaves the remote flag in charge.
        if (GeneralSettings.getActivitySessionCount() < fromLaunch) showCheckbox = true

        val activity = fragment.requireActivity()
        val builder = AlertDialog.Builder(activity)

        dialogView.findViewById<ImageView>(R.id.image_stub).setOnClickListener { finish() }

        val removeAdsButton = dialogView.findViewById<Button>(R.id.remove_ads)
        removeAdsButton.text = Strings.translate("Remove ads")
        removeAdsButton.visibility = if (showCheckbox) View.GONE else View.VISIBLE
        // Dismisses without finish(), so the app stays open behind the purchase screen.
        if (!showCheckbox) removeAdsButton.setOnClickListener { SubscriptionNavigator.openPurchaseScreen(activity , 0, 23); dialog?.dismiss() }

        val okButton = dialogView.findViewById<Button>(R.id.tap_again_to_exit)
        okButton.text = Strings.translate("Tap again to exit")
        okButton.setOnClickListener { finish() }

        return builder
    }

    fun start() {
        val licenseManager: LicenseManager = YoModel.licenseManager
        val minLaunchCount: Long = YoModel.remoteConfig.getLongParameter("exit_ad_minimal_launch_count")

        // The session check is inclusive: with a minimum of 3, the third session already
        // qualifies.
        val useNativeSplash: Boolean = licenseManager.isFree && !licenseManager.isTrial &&
                !DebugOptions.isSplashAdsDisabled && GeneralOptions.toShowExitConfirmation &&
                GeneralSettings.getActivitySessionCount() >= minLaunchCount

        val nativeSplashOwner = YoModel.ad.nativeSplashOwner as InterstitialAdOwner

        if (useNativeSplash) {
            // addOnce means a single attempt; if an ad is already loading or ready, no second load
            // starts.
            preloadTimer.onTick.addOnce(object : EventListener<rs.lib.mp.event.Event> {
                override fun onEvent(e: rs.lib.mp.event.Event?) {
                    // starts preloading only if not busy
                    if (nativeSplashOwner.isLoading || nativeSplashOwner.isReady()) return
                    loadAd()
                }
            })
            preloadTimer.start()
        }
    }
}
