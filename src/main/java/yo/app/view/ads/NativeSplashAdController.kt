/*
 * Shows an alert dialog that hosts a native splash ad and manages that ad's lifetime. openDialog
 * builds the dialog from the layout supplied by the subclass's doBuildDialog, takes the owner's ad
 * if it is ready or starts a load, subscribes to the owner's result signal and shows the dialog.
 * showAd(layout, nativeAd) fills a new ad view and places it in the placeholder. Dismissal and
 * dispose both remove the listeners, and dismissal also starts a new load unless dispose has set
 * isFinishing first.
 */
package yo.app.view.ads

import settings.AppSettings
import ads.AdvertisingHolder
import ads.InterstitialAdOwner
import app.ads2.AdLoadEvent
import app.ads2.NativeAdData
import app.ads2.NativeAdView
import app.debug.FragmentAppDelegate
import app.debug.MainFragment
import log.Log2
import core.Logger
import rs.lib.mp.event.EventListener
import i18n.Strings
import yo.lib.mp.model.YoModel
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

abstract class NativeSplashAdController(
    fragment: MainFragment,
    private val dialogLayoutId: Int,
    val adPlaceholderId: Int,
) {
    /**
     * Subclasses may replace the fragment, and the app getter reads appWindow from whichever
     * fragment is current.
     */
    protected var fragment: MainFragment = fragment
    /**
     * Passed to setCancelable inside openDialog, so a change only takes effect if it is made
     * before openDialog runs.
     */
    protected var isDialogCancellable = true
    /**
     * When false, the back key is still consumed by the key listener, but the dialog stays open.
     */
    protected var isBackClosing = true
    /**
     * Set only by dispose, before it dismisses the dialog, so the dismiss listener skips loadAd
     * and late load results are ignored.
     */
    protected var isFinishing: Boolean = false
    /**
     * Non-null from openDialog until dismissal or dispose, and onOrientationChange ignores events
     * while it is null.
     */
    protected var dialog: AlertDialog? = null
    private var nativeAd: NativeAdData? = null
    private var nativeAdView: NativeAdView? = null

    /**
     * showAd(layout, nativeAd) registers this on backPressTracker, and both dismissal and dispose
     * remove it.
     */
    private val onOrientationChange: EventListener<Any?> = EventListener {
        if (dialog == null) return@EventListener
        handleOrientationChange()
    }

    private fun handleOrientationChange() {
        // Only users on a free license get the ad shown again.
        if (!YoModel.licenseManager.isFree) return
        showAd()
    }

    private val onAdLoadFinish: EventListener<AdLoadEvent> = EventListener {
        Logger.debug("NativeScreenOwner, onAdLoadFinish()")
        if (isFinishing) return@EventListener
        val event = it as AdLoadEvent
        // Only a load state of -1 triggers showAd, and every other state is ignored.
        if (event.loadState == -1) {
            showAd()
        }
    }

    protected fun showAd() {
        val nativeAdOwner = YoModel.ad.nativeSplashOwner as InterstitialAdOwner
        checkNotNull(nativeAdOwner.ad)
    }

    private fun populateUnifiedNativeAdView(adView: NativeAdView, data: NativeAdData) {
        // A view that is already bound only receives bindData and skips the manual field setup
        // below.
        if (adView.isBound()) {
            adView.bindData(data)
            return
        }

        // Set other ad assets.
        if (adView.headlineView != null) {
            // If the localized string comes back equal to the key, the shorter label "Ad" is used,
            // and a body is prepended, so a body "Sale" gives "Sale Ad".
            var headline = Strings.getString("Advertising")
            if (headline == "Advertising") headline = "Ad"
            if (data.body != null) headline = data.body + " " + headline
            adView.headlineView?.text = headline
        }
        adView.advertiserView.text = data.headline
        adView.storeView.text = data.price
        var ctaText = data.advertiser
        Log2.log("ctaText=\"$ctaText\"")
        // Only an empty string falls back to the localized "Open", while a null value is passed
        // through as it is.
        if (ctaText == "") ctaText = Strings.getString("Open")
        adView.callToActionButton.text = ctaText
        data.icon
        adView.iconView.visibility = View.GONE
        if (data.callToAction == null) {
            adView.bodyView?.visibility = View.GONE
        } else {
            adView.bodyView?.visibility = View.VISIBLE
            adView.bodyView?.text = data.callToAction
        }
        val rating = data.starRating
        // A missing rating or a rating of 0.0 hides the bar, and a value such as 4.5 shows it as
        // 4.5f.
        if (rating == null || rating == 0.0) {
            adView.ratingBar.visibility = View.GONE
        } else {
            adView.ratingBar.rating = rating.toFloat()
            adView.ratingBar.visibility = View.VISIBLE
        }
        // A count of zero hides this view, and a count of 12 shows the text "12".
        if (data.starRatingCount == 0) {
            adView.priceView?.visibility = View.GONE
        } else {
            adView.priceView?.text = data.starRatingCount.toString() + ""
            adView.priceView?.visibility = View.VISIBLE
        }
        if (data.store == null) {
            adView.mediaView?.visibility = View.GONE
        } else {
            (adView.mediaView as TextView?)?.text = data.store
            adView.mediaView?.visibility = View.VISIBLE
        }

        // Runs after every field above is set, so the view receives complete data.
        adView.updateData(data)
    }

    protected fun destroyNativeAdView() {
        nativeAdView?.clearViews()
        nativeAdView = null
    }

    /**
     * Does nothing when no dialog is open, and isFinishing must be set before dismiss() because
     * dismiss() fires the dismiss listener.
     */
    open fun dispose() {
        if (dialog == null) return
        dialog!!.findViewById<ViewGroup>(adPlaceholderId).removeAllViews()
        val nativeAdOwner = YoModel.ad.nativeSplashOwner as InterstitialAdOwner
        nativeAdOwner.resultSignal.remove(onAdLoadFinish)
        if (fragment.backPressTracker.hasListener(onOrientationChange)) {
            fragment.backPressTracker.remove(onOrientationChange)
        }
        isFinishing = true
        dialog!!.dismiss()
        dialog = null
    }

    protected open fun doBackPressed() {
        if (isBackClosing) {
            dialog?.dismiss()
        }
    }

    protected val app: FragmentAppDelegate
        get() = fragment.appWindow

    protected fun loadAd() {
        val nativeAdOwner = YoModel.ad.nativeSplashOwner as InterstitialAdOwner
        // Skips the call while a request is in flight, so loads never overlap.
        if (nativeAdOwner.isLoading) return
        nativeAdOwner.loadOnceOnly()
    }

    @JvmOverloads
    fun openDialog(listener: Runnable? = null) {
        // The layout must contain the view with id adPlaceholderId, because the dismiss listener
        // and dispose look it up.
        val layout = View.inflate(fragment.activity, dialogLayoutId, null)
        val builder = doBuildDialog(layout)
        builder.setView(layout)
        builder.setCancelable(isDialogCancellable)
        dialog = builder.create()

        val nativeAdOwner = YoModel.ad.nativeSplashOwner as InterstitialAdOwner
        // Cleans up the ad view and the listeners first, then notifies the fragment, and runs the
        // caller's listener last.
        dialog!!.setOnDismissListener {
            layout.findViewById<ViewGroup>(adPlaceholderId).removeAllViews()
            destroyNativeAdView()
            nativeAdOwner.resultSignal.remove(onAdLoadFinish)
            if (fragment.backPressTracker.hasListener(onOrientationChange)) {
                fragment.backPressTracker.remove(onOrientationChange)
            }

            if (!isFinishing) loadAd()

            fragment.onAfterNativePopupClosed()

            dialog = null
            listener?.run()
        }

        // every key is consumed, back additionally triggers doBackPressed()
        dialog!!.setOnKeyListener { _: DialogInterface?, keyCode: Int, _: KeyEvent? ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                doBackPressed()
            }
            true
        }

        when {
            // A ready ad is only stored here and not displayed, and when a load is already running
            // nothing starts.
            nativeAdOwner.isReady() -> {
                nativeAd = checkNotNull(nativeAdOwner.ad)
            }
            !nativeAdOwner.isLoading -> loadAd()
        }

        // register
        nativeAdOwner.resultSignal.addListener(onAdLoadFinish)
        Log2.log("openDialog(), before native-window open")
        // The fragment is notified before the dialog becomes visible.
        fragment.onBeforeNativeWindowOpen()
        dialog!!.show()
    }

    /**
     * openDialog sets the view and the cancelable flag afterwards, overriding anything the builder
     * sets for them.
     */
    protected abstract fun doBuildDialog(layout: View): AlertDialog.Builder

    protected fun showAd(layout: ViewGroup, nativeAd: NativeAdData): NativeAdView? {
        // Removing the listener before adding it keeps a single registration when this is called
        // repeatedly.
        if (fragment.backPressTracker.hasListener(onOrientationChange)) {
            fragment.backPressTracker.remove(onOrientationChange)
        }
        fragment.backPressTracker.addListener(onOrientationChange)

        val nativeAdView = AdvertisingHolder.advertising.createLayoutView(fragment.layoutInflater)

        populateUnifiedNativeAdView(nativeAdView, nativeAd)

        // The view is attached only when visible, but it is returned in either case.
        if (nativeAdView.view.visibility == View.VISIBLE) {
            layout.removeAllViews()
            layout.addView(
                nativeAdView.view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        return nativeAdView
    }
}
