/*
 * Runs one banner ad inside the host view's ads container, creating, loading, pausing, resuming
 * and deleting it as license, orientation, window and screen state change. start() must be called
 * first: it subscribes to screen on/off signals, sizes the container, calls updateBanner and
 * updateStub, then calls updatePause. updatePause folds the window-paused, window-stopped and
 * screen-on state into isPaused and calls pause or resume, which remove or add the model change
 * listeners. Every load goes through loadBanner, which replaces any current banner, and the
 * adListener callbacks then update isLoading, isLoaded, the stub's visibility and the retry timer.
 * dispose sets a flag that turns later load callbacks into no-ops.
 */
package yo.app.view.ads

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.location.Location
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import ads.AdvertisingHolder
import ads.BannerAd
import app.ads2.AdFactory
import app.ads2.AdListener
import app.ads2.AdTaskHost
import ads.AdRequestData
import ads.AdSize
import app.bridge.Analytics
import app.bridge.BuildFlags
import log.Log2
import core.RetryTimer
import screen.ScreenMonitor
import notification.SubscriptionState
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadManager
import subscription.SubscriptionNavigator
import i18n.Strings
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Before start(), the isWindowStopped, isVisible and orientation setters only store their value,
 * while the isWindowPaused setter still calls updatePause.
 */
class BannerController(
    /**
     * Internal unit id with which this instance is constructed initially. Can be redefined by ad platform.
     */
    private val adUnitId: String,
    private val context: Context,

    /**
     * This view can be a fragment view or activity view.
     */
    private val androidView: View,
) {
    var canOpenWindow: Boolean = false

    /**
     * Holds the size chosen for the current banner.
     */
    private var bannerSize: AdSize
    /**
     * Its callback calls loadBanner only when no request is in progress. It is reset on a
     * successful load and on dispose, and retried only after some failures.
     */
    private val loadRepeater: RetryTimer

    /**
     * True while a banner request started by [loadBanner] is in progress.
     */
    private var isLoading = false

    /**
     * True once the banner has been loaded.
     */
    private var isLoaded = false


    /**
     * Current banner: replaced by loadBanner and set to null by deleteBanner, which detaches its
     * listener before destroying it.
     */
    private var banner: BannerAd? = null
    /**
     * Last height written to the container's layout params. It starts at 0, so the first nonzero
     * height that is computed gets applied.
     */
    private var adsContainerHeight = 0

    /**
     * True if the last banner request failed.
     */
    private var isLastRequestFailed = false

    /**
     * Set by start and cleared by dispose; several setters skip their work while it is false.
     */
    private var isRunning = false

    /**
     * Dispose sets this to true, which makes updatePause pause a controller that is not already
     * paused.
     */
    var isWindowPaused: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            this.updatePause()
        }

    /**
     * Starts as true, so the controller stays paused until the host reports that its window is no
     * longer stopped.
     */
    var isWindowStopped: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (!this.isRunning) return
            this.updatePause()
        }

    /**
     * Only switches the container between VISIBLE and GONE through updateBanner; a hidden
     * controller still loads banners.
     */
    var isVisible: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (!this.isRunning) return
            this.updateBanner()
        }

    /**
     * True only inside the orientation setter, so updateBanner treats that call as a forced
     * reload.
     */
    private var isOrientationChanging = false

    /**
     * True if the banner must be reloaded on the next update.
     */
    private var isReloadPending = false

    /**
     * Once set, onAdLoaded and onAdFailedToLoad return at once; nothing clears it.
     */
    private var isDisposing = false

    var fragment: Fragment? = null

    /**
     * Holds current screen orientation
     */
    var orientation: Int = 0
        set(value) {
            if (field == value) return
            field = value
            if (!this.isRunning) return
            // While paused, the reload is deferred: isReloadPending makes the updateBanner call in
            // resume reload the banner.
            if (this.isPaused) {
                this.isReloadPending = true
                return
            }
            // The flag is raised around these calls so updateBanner reloads with the size for the
            // new orientation, then it is lowered again.
            this.isOrientationChanging = true
            this.updateAdsContainerHeight()
            this.updateBanner()
            this.updateStub()
            this.isOrientationChanging = false
        }

    /**
     * Dispatched on ad clicks and when the stub opens a subscription screen.
     */
    val onAdClicked: Signal<Any?> = Signal<Any?>()


    /**
     * True while the banner is paused.
     */
    var isPaused: Boolean = true

    init {

        this.loadRepeater = RetryTimer({
            if (!this.isLoading) {
                this.loadBanner()
            }
        })
        // Ten retry steps that grow from 1 to 20*60; their unit is defined by RetryTimer.
        this.loadRepeater.setIntervals(intArrayOf(1, 2, 5, 10, 20, 40, 60, 2 * 60, 5 * 60, 20 * 60))
        this.canOpenWindow = true

        // Falls back to the empty-ad size when the factory returns no default size.
        bannerSize = this.advertising.createDefaultAd() ?: this.advertising.createEmptyAd()
    }

    /**
     * Read from the holder on every access rather than cached.
     */
    val advertising: AdFactory
        get() {
            return AdvertisingHolder.advertising
        }

    /**
     * Looked up on every access; the cast fails if the view is absent or is not a ViewGroup.
     */
    private val adsContainer: ViewGroup
        get() {
            return this.androidView.findViewById<View>(R.id.ads_container) as ViewGroup
        }

    /**
     * Ads show only for a free license that has no no-ads purchase and is not in a trial.
     */
    private val areAdsEnabled: Boolean
        get() {
            val sel = YoModel.licenseManager
            return sel.isFree && !sel.isNoAdsPurchased && !sel.isTrial
        }

    private val removeAdsTextView: TextView
        get() {
            return this.adsContainer.findViewById<TextView>(R.id.ads_remove_text)
        }

    /**
     * Asks the factory for a size that fits the host view's current width. A null result means
     * there is no adaptive size, and callers fall back to the fixed size.
     */
    private val adaptiveBannerSize: AdSize?
        get() {
            return this.advertising.createNativeView(this.context, this.androidView.width)
        }


    /**
     * A license change can either delete the banner or start a load, through updateBanner.
     */
    private val onLicenseChange = EventListener<Any?> {
        this.updateBanner()
    }

    /**
     * Acts only while a request is in flight, so that request is rebuilt with the newly selected
     * location; a banner that has already loaded is kept.
     */
    private val onLocationManagerChange = EventListener<DeltaEvent> {
        if (!this.isLoading) return@EventListener
        this.isReloadPending = true
        this.updateBanner()
    }


    // Remote config changes are ignored
    private val onRemoteConfigChange = EventListener<Any?> { }

    /**
     * Three branches: if canUnlockForPeople is set, do nothing; in sale mode, for a user who has
     * not tried the introductory subscription, open the subscription screen; otherwise start the
     * subscription intent.
     */
    private val onNoAdsClick = View.OnClickListener { v: View? ->
        if (YoModel.licenseManager.canUnlockForPeople) {
            // do nothing
            return@OnClickListener
        }
        if (YoModel.licenseManager.isSaleMode && !SubscriptionState.hasUserTriedIntroductorySubscription) {
            // open subscription window
            SubscriptionNavigator.openSubscription(this.context, false)
            this.onAdClicked.dispatch(null)
            return@OnClickListener
        }

        val intent = SubscriptionNavigator.createIntent(this.context, 0)
        // NEW_TASK lets startActivity work when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this.context.startActivity(intent)
        this.onAdClicked.dispatch(null)
    }

    private val adListener: AdListener = object : AdListener() {
        override fun onAdLoaded() {
            if (this@BannerController.isDisposing) {
                return
            }
            // Clears the loading state and resets the retry schedule after a success.
            isLoaded = true
            isLoading = false
            loadRepeater.reset()

            Log2.log(BuildFlags.logTag, "BannerController.onAdLoaded(), mediationAdapter=" + checkNotNull(banner).mediationAdapterName())

            val stub = adsContainer.findViewById<View>(R.id.stub)
            stub.visibility = View.INVISIBLE

            val adView = checkNotNull(banner)
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            // If a pause arrived while the request was loading, the view is added hidden and
            // paused so that resume can show it.
            if (this@BannerController.isPaused) {
                adView.setVisibility(View.INVISIBLE)
                adView.pause()
            }
            adsContainer.addView(adView.view(), layoutParams)
        }

        override fun onAdOpened() {
        }

        override fun onAdClosed() {

        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            if (this@BannerController.isDisposing) return
            // Clears both state flags, so updateBanner will not treat this banner as loading or
            // loaded.
            isLoaded = false
            isLoading = false
            Log2.log(BuildFlags.logTag, String.format("onAdFailedToLoad(%s)", internalMessage) + ", mediationAdapter=" + checkNotNull(banner).mediationAdapterName())
            val stub = adsContainer.findViewById<View>(R.id.stub)
            stub.visibility = View.VISIBLE
            // Makes the next loadBanner use the default size instead of the empty-ad size.
            this@BannerController.isLastRequestFailed = true
            // For this one network, a failure at the empty-ad size triggers an immediate reload,
            // which uses the default size because of the flag set above. For example, portrait
            // with policy "always" fails at the empty size, then reloads at the default size.
            if (banner?.network == "admob" && this@BannerController.bannerSize === advertising.createEmptyAd()) {
                this@BannerController.loadBanner()
            }
            // If a reload just ran, this reads the network of the new banner. Only this network
            // schedules a timed retry; every other network resets the timer and waits for the next
            // updateBanner.
            if (banner?.network == "myTarget") {
                loadRepeater.retry()
            } else {
                this@BannerController.loadRepeater.reset()
            }
        }

        override fun onAdLeftApplication() {
        }

        override fun onAdClicked() {
            onAdClicked.dispatch(null)
            // Logs an analytics event as well as forwarding the click.
            Analytics.logEvent("banner_ad_clicked", null)
        }
    }

    /**
     * Clears isLoading even when there is no banner. Otherwise it detaches the listener, removes
     * the view, destroys the banner and shows the stub again.
     */
    private fun deleteBanner() {
        isLoading = false
        val banner = this.banner ?: return
        banner.setListener(null)
        this.adsContainer.removeView(banner.view())
        this.isLoaded = false
        banner.destroy()
        this.banner = null
        this.adsContainer.findViewById<View>(R.id.stub).visibility = View.VISIBLE
    }

    /**
     * Adds the selected location's coordinates, with a fixed accuracy of 1000 m, only when the
     * remote flag ad_set_location is on and that location has an earth position.
     */
    private fun buildAdRequest(): AdRequestData {
        val ad = this.advertising.createRequestBuilder()
        val isLocationEnabled = YoModel.remoteConfig.getBoolean("ad_set_location")
        val sel = YoModel.locationManager
        val id = sel.resolveId(sel.selectedId)
        val info = LocationInfoCollection.getOrNull(id)
        val location = info?.earthPosition
        if (location != null && isLocationEnabled) {
            val androidLocation = Location("yowindow")
            androidLocation.latitude = location.latitude
            androidLocation.longitude = location.longitude
            androidLocation.accuracy = 1000f
            ad.setLocation(androidLocation)
        }
        // When a consent host exists and reports no consent, the builder is reset before it is
        // built.
        val gdprController = YoModel.ad.gdprController as AdTaskHost?
        if (gdprController != null && !gdprController.hasConsent()) {
            ad.reset()
        }
        return ad.build()
    }

    /**
     * Deletes any current banner, then starts a new request.
     */
    private fun reloadBanner() {
        if (this.banner != null) {
            this.deleteBanner()
        }
        this.loadBanner()
    }

    /**
     * Updates the ads container height if it has changed.
     */
    private fun updateAdsContainerHeight() {
        // Order of precedence: an adaptive size outside landscape wins; otherwise the default
        // size's context-based height is used when bannerSize is that default; otherwise
        // bannerSize.height.
        if (!this.areAdsEnabled) return
        var height: Int = bannerSize.height
        val defaultSize = this.advertising.createDefaultAd()
        if (defaultSize != null && bannerSize === defaultSize) {
            height = defaultSize.heightFor(this.context)
        }

        val adaptiveSize = this.adaptiveBannerSize
        if (adaptiveSize != null && this.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            height = adaptiveSize.height
        }

        // Only a changed height is written to the layout params.
        if (this.adsContainerHeight != height) {
            this.adsContainerHeight = height
            val adsContainer = this.adsContainer.findViewById<View>(R.id.ads_container)
            val layoutParams = adsContainer.layoutParams
            layoutParams.height = this.adsContainerHeight
        }
    }

    /**
     * Initiates banner update.
     */
    fun updateBanner() {
        // Order of decisions: set the container's visibility; if ads are off, delete any banner;
        // if a reload is pending or the orientation is changing, reload; if a banner is loading or
        // loaded, stop; otherwise load.
        val h = ThreadManager.mainThread()
        h.checkThread()
        this.adsContainer.visibility = if (this.areAdsEnabled && this.isVisible) View.VISIBLE else View.GONE

        if (!this.areAdsEnabled) {
            if (this.isLoading || this.isLoaded) {
                this.deleteBanner()
            }
            return
        }
        if (this.isReloadPending || this.isOrientationChanging) {
            this.isReloadPending = false
            this.reloadBanner()
            return
        }
        if (this.isLoading || this.isLoaded) {
            return
        }
        this.loadBanner()
    }

    /**
     * Resumes the banner and subscribes to model changes.
     */
    private fun resume() {
        Log2.log(BuildFlags.logTag, "BannerController.resume()")
        // Listeners are added here and removed in pause, so model changes are handled only while
        // not paused.
        YoModel.locationManager.onChange.add2(this.onLocationManagerChange)
        YoModel.licenseManager.onChange.add2(this.onLicenseChange)
        YoModel.remoteConfig.onChange.add2(this.onRemoteConfigChange)

        val banner = this.banner
        banner?.resume()
        banner?.setVisibility(View.VISIBLE)
        val stub = adsContainer.findViewById<View>(R.id.stub)
        // The stub stays visible unless a banner has loaded.
        stub.visibility = if (this.isLoaded) View.GONE else View.VISIBLE
        stub.setOnClickListener(onNoAdsClick)

        // These calls apply any orientation, reload or license change that arrived while paused.
        this.updateAdsContainerHeight()
        this.updateBanner()
        this.updateStub()
    }

    /**
     * Pauses the banner and unsubscribes from model changes.
     */
    private fun pause() {
        Log2.log(BuildFlags.logTag, "BannerController.pause()")

        val banner = this.banner
        if (banner != null) {
            banner.pause()
            banner.setVisibility(View.INVISIBLE)
        }
        // The stub covers the spot of the hidden banner while paused.
        this.adsContainer.findViewById<View>(R.id.stub).visibility = View.VISIBLE

        YoModel.licenseManager.onChange.remove2(this.onLicenseChange)
        YoModel.remoteConfig.onChange.remove2(this.onRemoteConfigChange)
        YoModel.locationManager.onChange.remove2(this.onLocationManagerChange)
    }

    private fun updateStub() {
        var message = Strings.get("Remove ads")

        val discountPercent = YoModel.remoteConfig.getDiscountPercent()

        var prefix = ""
        if (YoModel.licenseManager.isSaleMode && !SubscriptionState.hasUserTriedIntroductorySubscription) {
            prefix = Strings.format("Sale! {0}% off", "" + discountPercent)
            message = Strings.get("Get Full Version")
        }

        val isPortrait = this.orientation != Configuration.ORIENTATION_LANDSCAPE
        val textSize = if (isPortrait) 16 else 14
        // This replaces the message but keeps any sale prefix.
        if (YoModel.licenseManager.canUnlockForPeople) {
            message = Strings.get("Advertising")
        }

        // trimIndent drops the blank first and last lines and the indent, leaving "prefix", a
        // newline, then "message". The spans below cover only the prefix: for a prefix of 13
        // characters they span 0 until 13.
        val spanned = SpannableString("\n    $prefix\n    $message\n    ".trimIndent())
        if ("" != prefix) {
            spanned.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // A fixed ARGB color for the sale prefix.
            spanned.setSpan(ForegroundColorSpan(0xffffa70d.toInt()), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.removeAdsTextView.setText(spanned, TextView.BufferType.SPANNABLE)
        } else {
            this.removeAdsTextView.text = message
        }
        this.removeAdsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())
    }

    /**
     * Size choice: the default size; the empty-ad size in portrait when simple_banner_policy is
     * "always" or "condition"; the default size again after a failed request; the empty-ad size if
     * there is no default.
     */
    fun loadBanner() {
        val newBanner: BannerAd = this.advertising.createBannerView(this.context)
        val network = newBanner.network
        val suggestedBannerID = YoModel.ad.resolveUnitId(network, this.adUnitId)
        newBanner.setAdUnitId(suggestedBannerID)
        val policy = YoModel.remoteConfig.getString("simple_banner_policy")

        val isPortrait = this.orientation != Configuration.ORIENTATION_LANDSCAPE
        var size: AdSize? = this.advertising.createDefaultAd()
        if (isPortrait && (policy == "always" || policy == "condition")) {
            size = this.advertising.createEmptyAd()
        }

        if (this.isLastRequestFailed) {
            size = this.advertising.createDefaultAd()
        }
        if (size == null) {
            size = this.advertising.createEmptyAd()
        }
        bannerSize = size

        val isLandscape: Boolean = this.orientation == Configuration.ORIENTATION_LANDSCAPE
        val adaptiveBannerSize = this.adaptiveBannerSize
        // Outside landscape, an adaptive size replaces the size sent to the banner, while
        // bannerSize keeps the choice made above.
        if ((adaptiveBannerSize) != null && !isLandscape) {
            newBanner.setSize(adaptiveBannerSize)
        } else {
            newBanner.setSize(size)
        }
        newBanner.setMode(1)
        newBanner.setListener(adListener)

        // The old banner is deleted only after the new one is configured; deleteBanner clears
        // isLoading, which is set again below.
        if (this.banner != null) {
            this.deleteBanner()
        }
        this.banner = newBanner
        // The default-size fallback therefore lasts for one request only.
        this.isLastRequestFailed = false

        val adRequest = this.buildAdRequest()
        this.isLoaded = false
        this.isLoading = true
        newBanner.load(adRequest)
    }

    /**
     * Sets up height, banner and stub, then calls updatePause, which may call resume and run those
     * three steps again.
     */
    fun start() {
        this.isRunning = true
        ScreenMonitor.screenOnSignal().addLambda(this::onScreenOn)
        ScreenMonitor.screenOffSignal().addLambda(this::onScreenOff)
        this.updateAdsContainerHeight()
        this.updateBanner()
        this.updateStub()
        this.updatePause()
    }

    /**
     * Stops the controller and deletes the banner.
     */
    fun dispose() {
        // The disposing flag and the timer reset apply even to a controller that never started;
        // the rest runs only for a running one.
        this.isDisposing = true
        this.loadRepeater.reset()
        if (!this.isRunning) return
        this.isRunning = false
        ScreenMonitor.screenOnSignal().removeLambda(this::onScreenOn)
        ScreenMonitor.screenOffSignal().removeLambda(this::onScreenOff)
        if (this.isLoading || this.banner != null) {
            this.deleteBanner()
        }
        this.isWindowPaused = true
    }

    private fun updatePause() {
        // Paused when the window is paused or stopped, or when the screen is off; pause and resume
        // run only on a change.
        val isPaused = this.isWindowPaused || this.isWindowStopped || !ScreenMonitor.isScreenOn
        if (this.isPaused == isPaused) return
        this.isPaused = isPaused
        if (this.isPaused) {
            this.pause()
        } else {
            this.resume()
        }
    }

    private fun onScreenOff(e: Any?) {
        this.updatePause()
    }

    private fun onScreenOn(e: Any?) {
        this.updatePause()
    }

    companion object {
        private const val BANNER_ID = 1
        private const val DESTROY_BANNER_OFFSCREEN = true
        private const val TRACE = false
    }

}
