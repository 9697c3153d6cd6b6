/*
 * Loads a post-splash interstitial ad, with a timeout, as a task. doStart creates the ad slot,
 * builds a request that carries the coordinates of the selected location, starts a timeout timer
 * and binds the request. The first of a successful load, a failure or a timer tick finishes the
 * task, and doFinish then detaches the callback and stops the timer. After success, callers check
 * isAdLoaded and call showAd, which swaps in a callback that runs the given Runnable when the ad
 * closes or the user leaves the app.
 */
package yo.app.view.ads

import ads.AdvertisingHolder
import app.ads2.AdListener as AdCallback
import app.ads2.AdLoadEvent
import app.ads2.AdSlot
import app.host.startup.AppContext
import android.location.Location
import app.bridge.Analytics
import timer.DelayTimer
import core.Logger
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import i18n.Strings
import yo.app.MainActivity2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

class PostSplashInterstitialTask(private val app: MainActivity2) : Task2() {
    private lateinit var interstitial: AdSlot
    /**
     * Read in doStart, so it must be set before the task starts, and with the default of 5000 the
     * timer fires after 5 s.
     */
    var timeoutMs = 5000L
    private lateinit var timeoutTimer: DelayTimer

    /**
     * Fails the task first and then logs the "timeout" result.
     */
    private val timeoutTick = EventListener<Event> {
        Logger.debug("PsiLoadTask.timeout()")
        errorFinish(RsError("timeout", Strings.getString("Error")))
        Analytics.logEvent("post_splash_interstitial_load", mapOf("result" to "timeout"))
    }

    override fun doFinish(ev: TaskEvent) {
        Logger.debug("PsiInterstitialTask.doFinish()")
        // Clearing the callback stops late ad events from reaching this task after it has
        // finished.
        interstitial.setCallback(null)
        // The timer is lateinit and assigned in doStart, so this code relies on doStart having
        // run.
        timeoutTimer.run {
            tickEvent.remove(timeoutTick)
            stop()
        }
    }

    override fun doStart() {
        Logger.debug("PsiInterstitialTask.doStart()")
        interstitial = AdvertisingHolder.advertising.createFeedAd("ca-app-pub-0000000000000000/0000000000")
        interstitial.setCallback(adListener)
        val requestBuilder = AdvertisingHolder.advertising.createRequestBuilder()
        // The builder is reset only when the consent controller answers false, and a null
        // controller or a true answer leave it as it is.
        if ((YoModel.ad.gdprController as app.ads2.AdTaskHost?)?.isConsentRequired() == false) {
            requestBuilder.reset()
        }
        val locationManager = AppContext.getInstance().getModel().locationManager
        val locationId = locationManager.selectedId
        // The double-bang operator throws if the selected id does not resolve to a location.
        val id = locationManager.resolveId(locationId)!!
        val ep = LocationInfoCollection.get(id).earthPosition
        requestBuilder.setLocation(Location("yowindow").apply {
            latitude = ep.latitude
            longitude = ep.longitude
            // The accuracy is given in meters.
            accuracy = 1000f
        })
        // The tick listener is attached before start, so the tick is not missed.
        timeoutTimer = DelayTimer(timeoutMs, 1).also { timer ->
            timer.tickEvent.add(timeoutTick)
            timer.start()
        }
        // Binding happens after the timer has started, so the timeout also covers the load
        // request.
        interstitial.bindAd(requestBuilder.build())
    }

    private val adListener: AdCallback = object : AdCallback() {
        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            Logger.warn("PsiLoadTask.onAdFailedToLoad()")
            // Ignores a failure that arrives after the timeout has already finished the task.
            if (isFinished()) return
            Analytics.logEvent("post_splash_interstitial_load", mapOf("result" to "failed"))
            AdLoadEvent().loadState = errorCode
            errorFinish(RsError("error", Strings.getString("Error")))
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            Logger.debug("PsiLoadTask.onAdLoaded()")
            // A load that completes after the timeout is neither counted nor used to finish the
            // task.
            if (isFinished()) return
            Analytics.logEvent("post_splash_interstitial_load", mapOf("result" to "loaded"))
            done()
        }
    }

    fun isAdLoaded(): Boolean {
        // The slot's isVisible result serves as the loaded check.
        return interstitial.isVisible()
    }

    fun showAd(callback: Runnable) {
        Logger.debug("PsiLoadTask.showAd(), loaded=${interstitial.isVisible()}")
        // Throws unless the slot reports that it is visible, so callers should check isAdLoaded
        // first.
        if (!interstitial.isVisible()) throw IllegalStateException("Interstitial is not loaded")
        // Replaces the load listener, so from this point only display events arrive.
        interstitial.setCallback(object : AdCallback() {
            override fun onAdClosed() {
                Logger.debug("PsiLoadTask.adClosed()")
                callback.run()
            }

            override fun onAdOpened() {
                Logger.debug("PsiLoadTask.onAdOpened()")
            }

            override fun onAdLeftApplication() {
                Logger.debug("PsiLoadTask.onAdLeftApplication()")
                // Leaving the application runs the same callback as closing the ad.
                callback.run()
            }

            override fun onAdClicked() {
                Analytics.logEvent("interstitial_ad_clicked", null)
            }

            override fun onAdImpression() {
                Logger.debug("PsiLoadTask.onAdImpression()")
            }
        })

        Logger.debug("PsiLoadTask, before show()")
        interstitial.showIn(app.activity)
    }
}
