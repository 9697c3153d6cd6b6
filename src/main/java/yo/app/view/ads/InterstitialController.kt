/*
 * Decides when a full-screen interstitial appears. requestShow() sets a pending flag, and update()
 * checks it again on activity start and stop, native window open and close, license changes and ad
 * load results, which start() subscribes and dispose() removes. A granted request can still be
 * held back by a skip countdown, which only preloads, or by a running cooldown timer. show() then
 * picks between the native ad dialog and an in-house paid-feature offer.
 */
package yo.app.view.ads

import timer.DelayTimer
import app.bridge.BuildFlags
import ads.InterstitialAdOwner
import app.debug.MainFragment
import app.dialog.PaidFeatureDialog
import app.bridge.Analytics
import core.DebugFlags
import log.Log2
import app.ads2.AdLoadEvent
import rs.lib.mp.event.EventListener
import i18n.Strings
import yo.app.MainActivity2
import yo.app.R
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

class InterstitialController(var app: MainActivity2) {

    /**
     * True while the native ad dialog is open; the close callbacks passed from show() reset it.
     */
    var isVisible = false
        private set

    private var isDisposing = false
    private var timeoutTimer: DelayTimer? = null
    private var isShowRequested = false
    /**
     * Counts show() calls; every fourth call uses the paid-feature offer instead of the native ad.
     */
    private var interstitialCounter = 0
    /**
     * Number of granted requests still to be swallowed; only decremented afterwards, in update().
     */
    private var skipCountdown: Long = 0
    private var firstSkipCountdown: Long = 0
    /**
     * Placeholder until init loads the remote value.
     */
    private var minimalLaunchCount: Long = 10

    // the timer only serves as a pause between shows
    private val tickWait: EventListener<rs.lib.mp.event.Event> = object : EventListener<rs.lib.mp.event.Event> {
        override fun onEvent(e: rs.lib.mp.event.Event?) { }
    }

    /**
     * The fragment is told before the dialog opens. The reward tracker fires once, restores the
     * fragment, then runs callback. pageIndex goes to both the dialog and setOrientationMode().
     */
    private fun openPaidFeatureOffer(title: String, summary: String?, imageRes: Int, pageIndex: Int, callback: Runnable?) {
        val dialog = PaidFeatureDialog(app.fragment, title, summary, pageIndex)
        dialog.setShowRewardBox(false)
        dialog.setImageResource(imageRes)
        dialog.getRewardTracker().addOnce(object : EventListener<Any?> {
            override fun onEvent(event: Any?) {
                (app.fragment as MainFragment).onAfterNativePopupClosed()
                callback?.run()
            }
        })
        val mainFragment = app.fragment as MainFragment
        Log2.log("openPaidFeatureOffer(), before full-version offer")
        mainFragment.onBeforeNativePopupOpen()
        dialog.showFeatureDialog {
            app.setOrientationMode(pageIndex)
        }
    }

    /**
     * isDisposing stops late license events from calling update(). With timeoutTimer null,
     * update() no longer applies a cooldown.
     */
    fun dispose() {
        isDisposing = true
        timeoutTimer?.onTick?.remove2(tickWait)
        timeoutTimer = null

        app.onStarted.remove2(onStart)
        app.onStopped.remove2(onStop)
        app.onNativeWindowOpen.remove2(onNativeWindowOpen)
        app.onNativeWindowClosed.remove2(onNativeWindowClose)

        YoModel.licenseManager.onChange.remove2(onLicenseChange)

        val nativeSplashOwner = YoModel.ad.nativeSplashOwner as InterstitialAdOwner
        nativeSplashOwner.resultSignal.remove(onAdLoadFinish)
    }

    private val onStop =
        object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                update()
            }
        }

    private val onStart =
        object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                update()
            }
        }

    private val onNativeWindowOpen =
        object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                update()
            }
        }

    private val onNativeWindowClose =
    object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            update()
        }
    }

    private val onAdLoadFinish =
        object : EventListener<AdLoadEvent> {
            override fun onEvent(e: AdLoadEvent?) {
                update()
            }
        }

    private val onLicenseChange: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            if (isDisposing) return
            update()
        }
    }

    init {
        // The remote value is in seconds, so 30 becomes a 30000 ms cooldown between shows.
        val timeout: Long = YoModel.remoteConfig.getLongParameter("interstitial_timeout_sec") * 1000L
        val timer = DelayTimer(timeout, 1)
        timer.onTick.add2(tickWait)
        timeoutTimer = timer

        minimalLaunchCount = YoModel.remoteConfig.getLongParameter("interstitial_minimal_launch_count")
        firstSkipCountdown = YoModel.remoteConfig.getLongParameter("interstitial_first_skip_count")
        skipCountdown = firstSkipCountdown
    }

    fun requestShow() {
        isShowRequested = true
        update()
    }

    /**
     * The counter rises before the check, so the 4th and 8th calls go to the offer. The analytics
     * event is logged even when nothing ends up shown.
     */
    fun show() {
        val nativeSplashOwner = YoModel.ad.nativeSplashOwner as InterstitialAdOwner

        interstitialCounter ++

        val isAdLoaded: Boolean = nativeSplashOwner.isReady()
        val props = hashMapOf<String, String>(
            "loaded" to isAdLoaded.toString()
        )
        Analytics.logEvent("interstitial_show", props)

        if (interstitialCounter % 4 == 0 || !isAdLoaded) {
            // Returns without showing anything, and isVisible stays unchanged.
            if (YoModel.licenseManager.canUnlockForPeople) return
            showYoInterstitial(Runnable { isVisible = false })
            return
        }

        isVisible = true
        app.getNativeInterstitialController().openDialog(Runnable { isVisible = false })
    }

    fun showYoInterstitial(runnable: Runnable?) {
        // The second draw is independent, so the chances are 0.5 for no ads, then 0.25 each for
        // landscapes and the forecast.
        if (Math.random() < 0.5) {
            openPaidFeatureOffer(Strings.translate("No advertising"),
                    Strings.translate("Get rid of these pesky ads"),
                    R.drawable.new_york_no_ads,
                    0,
                    runnable)
        } else if (Math.random() < 0.5) {
            openPaidFeatureOffer(Strings.translate("All landscapes available"),
                null,
                R.drawable.all_landscapes_available,
                1,
                runnable)
        } else {
            openPaidFeatureOffer(Strings.translate("Forecast in notification area"),
                null,
                R.drawable.notification_forecast,
                2,
                runnable)
        }
    }

    fun start() {
        app.onStarted.add2(onStart)
        app.onStopped.add2(onStop)
        app.onNativeWindowOpen.add2(onNativeWindowOpen)
        app.onNativeWindowClosed.add2(onNativeWindowClose)

        YoModel.licenseManager.onChange.add2(onLicenseChange)

        val nativeSplashOwner = YoModel.ad.nativeSplashOwner as InterstitialAdOwner
        nativeSplashOwner.resultSignal.add(onAdLoadFinish)
    }

    /**
     * If any condition fails, the request stays pending for the next event. The launch check is
     * strict: with a minimum of 10, session 11 passes and session 10 does not, unless
     * DebugFlags.isDebug is set.
     */
    fun update() {
        val licenseManager: LicenseManager = YoModel.licenseManager

        // show ad if it was requested and no condition prevents it
        var doShow: Boolean = isShowRequested && !isVisible
                && licenseManager.isFree && !licenseManager.isTrial
            && !app.splashAdPending &&
            !licenseManager.isNoAdsPurchased && !DebugOptions.isSplashAdsDisabled && (GeneralOptions.isTutorialComplete || BuildFlags.isDebug) && !app.momentOverride.isSet &&
            (DebugFlags.isDebug || GeneralSettings.getActivitySessionCount() > minimalLaunchCount)

        // Consumed here, so the countdown and cooldown below drop this request rather than defer
        // it.
        if (doShow) isShowRequested = false

        if (doShow) {
            // With a first skip count of 2, the first two granted requests only start loading the
            // ad, and the third can show.
            if (skipCountdown > 0) {
                doShow = false
                val nativeSplashOwner = YoModel.ad.nativeSplashOwner as InterstitialAdOwner
                if (!nativeSplashOwner.isLoading && !nativeSplashOwner.isReady()) {
                    nativeSplashOwner.load()
                }
                skipCountdown --
            }
        }

        val timeoutTimer = this.timeoutTimer
        doShow = if (timeoutTimer != null) {
            // A running timer means a show happened within the timeout, so this one is suppressed.
            if (!timeoutTimer.isRunning) doShow else false
        } else {
            doShow
        }

        if (doShow) {
            // cancel() then start() restarts the cooldown from this show.
            this.timeoutTimer?.cancel()
            this.timeoutTimer?.start()
            show()
        }
    }

    companion object {
        private const val DEBUG = false
    }
}
