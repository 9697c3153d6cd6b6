/*
 * Wraps one AdInterstitial placement as a rewarded ad and exposes its load and show callbacks as
 * signals. load builds a request, adding the selected location when a remote flag allows it, and
 * sets loading until onAdLoaded or onAdFailedToLoad fires loaded or loadError. show displays a
 * loaded ad and records in dismissed whether it was dismissed after showing, then fires closed;
 * onUserEarnedReward fires rewarded. dispose clears all four signals, detaches from connectivity
 * events and resets the retry timer.
 */
package ads

import app.ads2.AdInterstitial
import app.ads2.AdTaskHost
import adcore.RewardedAdOwner
import android.app.Activity
import android.location.Location
import app.bridge.BuildFlags
import log.Log2
import core.RetryTimer
import app.config.ConnectivityMonitor
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

class RewardedVideoOwner(private val adId: String, private val config: AdTaskHost?) : RewardedAdOwner() {
    /**
     * True between load and its load callback; load refuses to start again while it is set.
     */
    private var loading = false
    /**
     * Set only when a shown ad is dismissed; RewardedAdsController reads it to choose REWARDED
     * over CLOSED.
     */
    private var dismissed = false
    private var attemptCount = 0
    private val rewarded = Signal<Any?>()
    private val closed = Signal<Any?>()
    private val loaded = Signal<Any?>()
    private val loadError = Signal<Any?>()
    /**
     * Retry timer whose callback calls load again; load and dispose reset it.
     */
    private val autoRepeater = RetryTimer { autoRepeatLoad() }
    /**
     * Created at construction, so AdvertisingHolder.advertising must already be assigned.
     */
    private val adLoader: AdInterstitial = AdvertisingHolder.advertising.createPlacement(adId)
    /**
     * Tracks whether resumeListener is attached to connectivity events, so it is removed only
     * once.
     */
    private var listening = false

    override fun dispose() {
        log("dispose")
        closed.clear()
        loaded.clear()
        loadError.clear()
        rewarded.clear()
        if (listening) {
            listening = false
            ConnectivityMonitor.connectivityEvent.remove(resumeListener)
        }
        autoRepeater.reset(false)
    }

    override fun isLoaded(): Boolean {
        return adLoader.isLoaded()
    }

    val rewardedSignal: Signal<Any?>
        get() = rewarded

    val closedSignal: Signal<Any?>
        get() = closed

    val loadedSignal: Signal<Any?>
        get() = loaded

    val loadErrorSignal: Signal<Any?>
        get() = loadError

    val isLoadingNow: Boolean
        get() = loading

    override fun isDismissed(): Boolean {
        return dismissed
    }

    override fun load() {
        // Both checks throw IllegalStateException, so callers test isLoaded and isLoadingNow
        // first.
        if (adLoader.isLoaded()) {
            error("Already loaded")
        }
        if (loading) {
            error("Attempt to load while loading")
        }
        // Drops any pending connectivity retry before starting a fresh load.
        if (listening) {
            listening = false
            ConnectivityMonitor.connectivityEvent.remove(resumeListener)
        }
        autoRepeater.reset(false)
        loading = true
        val requestBuilder = AdvertisingHolder.advertising.createRequestBuilder()
        // The remote flag gates attaching the location; without a resolved location nothing is
        // attached either way.
        val setLocation = YoModel.remoteConfig.getBoolean("ad_set_location")
        val locationManager = YoModel.locationManager
        val info: LocationInfo? = LocationInfoCollection.getOrNull(
            locationManager.resolveId(
                locationManager.selectedId
            )
        )
        if (info != null) {
            val location = info.earthPosition
            if (setLocation) {
                val loc = Location("skyview").apply {
                    latitude = location.latitude
                    longitude = location.longitude
                    // Coarse accuracy of 1000 metres.
                    accuracy = 1000.0f
                }
                requestBuilder.setLocation(loc)
            }
        }
        // A host that is not personalized gets its builder reset just before the request is built.
        if (config != null && !config.isPersonalized()) {
            requestBuilder.reset()
        }
        attemptCount = 0
        adLoader.loadInterstitial(requestBuilder.build(), object : InterstitialLoadCallback() {
            override fun onAdLoaded() {
                log("onAdLoaded")
                // Loading is cleared before either signal fires, so listeners see isLoadingNow
                // false and may call load again.
                loading = false
                loaded.fire(null)
            }

            override fun onAdFailedToLoad(adErrorCode: Int) {
                log("onAdFailedToLoad: code=$adErrorCode")
                loading = false
                loadError.fire(null)
            }
        })
    }

    override fun onPause() {
        log("pause")
    }

    override fun onResume() {
        log("resume")
    }

    override fun show(activity: Activity) {
        // Cleared first so a previous show's dismissal is not reported for this one.
        dismissed = false
        val loaded = adLoader.isLoaded()
        log("showAd: loaded=$loaded")
        // Without a loaded ad nothing is shown and no signal fires, so a waiting caller gets no
        // closed callback.
        if (!loaded) return
        adLoader.showInterstitial(activity, object : InterstitialCallback() {
            override fun onAdDismissedFullScreenContent() {
                log("onAdDismissedFullScreenContent")
                dismissed = true
                closed.fire(null)
            }

            override fun onAdFailedToShowFullScreenContent(adErrorCode: Int) {
                log("onAdFailedToShowFullScreenContent")
                // A failed show still fires closed, with dismissed false so the caller reports
                // CLOSED.
                dismissed = false
                closed.fire(null)
            }

            override fun onUserEarnedReward() {
                log("onUserEarnedReward")
                rewarded.fire(null)
            }
        })
    }

    private fun autoRepeatLoad() {
        Log2.info("RewardedVideoOwner.autoRepeatLoad(), autoRepeater.counter=" + autoRepeater.counter)
        load()
    }

    private fun log(s: String) {
        if (!BuildFlags.logging) return
        Log2.debug("RewardedVideoOwner", s)
    }

    private val resumeListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Reloads once connectivity returns, detaching itself first so only a single load is
            // started.
            if (ConnectivityMonitor.isConnected()) {
                ConnectivityMonitor.connectivityEvent.remove(this)
                load()
            }
        }
    }
}
