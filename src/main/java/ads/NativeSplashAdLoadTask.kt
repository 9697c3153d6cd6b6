/*
 * Runs as a task that finishes once an ad view for owner.id loads, or at once if the owner is
 * already ready. It fails on a load error or on timeout. doStart arms an optional timer and builds
 * the request with location and consent handling; doFinish removes and stops that timer. The same
 * listener also forwards clicks to owner.onDispose and closes to owner.reload.
 */
package ads

import android.location.Location
import app.ads2.AdListener
import app.ads2.AdLoader
import app.ads2.AdTargeting
import app.ads2.AdTaskHost
import core.AppContext
import app.bridge.Analytics
import log.Log2
import timer.DelayTimer
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.ad.AdLoadError
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import i18n.Strings
import java.util.HashMap

class NativeSplashAdLoadTask(owner: InterstitialAdOwner) :
    Task2() {
    /**
     * Zero means no timeout. It must be set before the task starts, because doStart and doFinish
     * both decide on it.
     */
    @JvmField
    var timeoutMillis: Long = 0
    private val owner: InterstitialAdOwner
    /**
     * Initialized only in doStart, and only when timeoutMillis is non-zero.
     */
    private lateinit var timeoutTimer: DelayTimer
    private var loadedAd: AdLoader? = null
    private fun onTimeout(event: Event?) {
        // The task fails first, then the timeout is logged to analytics with result "timeout".
        errorFinish(RsError("timeout", Strings.localize("Error")))
        val map = HashMap<String, String>()
        map["result"] = "timeout"
        Analytics.logEvent("post_splash_interstitial_load", map)
    }

    override fun doCancel() {}
    override fun doFinish(e: TaskEvent) {
        Log2.log("NativeSplashAdLoadTask.doFinish()")
        if (timeoutMillis != 0L) {
            timeoutTimer.onTick.remove(timeoutListener)
            timeoutTimer.stop()
        }
    }

    override fun doStart() {
        Log2.log("NativeSplashAdLoadTask.doStart()")
        if (timeoutMillis != 0L) {
            timeoutTimer = DelayTimer(timeoutMillis, 1)
            timeoutTimer.onTick.add(timeoutListener)
            timeoutTimer.start()
        }
        // Finishing here skips the request; doFinish still stops the timer started just above.
        if (owner.isReady()) {
            done()
            return
        }
        val adViewBuilder =
            AdvertisingHolder.advertising.createAdView(AppContext.getContext(), owner.id)
                .setTargeting(object : AdTargeting() {}).setListener(adListener)
        val builder = AdvertisingHolder.advertising.createRequestBuilder()
        val locationManager: LocationManager = YoModel.locationManager
        val locationId = locationManager.resolveId(locationManager.selectedId)

        // The id check guards the non-null get. The location is added only when the remote config
        // flag ad_set_location is true.
        if (locationId != null) {
            val setLocation = YoModel.remoteConfig.getBoolean("ad_set_location")
            val info = LocationInfoCollection.get(locationId)
            val position = info.getEarthPosition()
            if (setLocation) {
                val location = Location("yowindow")
                location.latitude = position.latitude
                location.longitude = position.longitude
                location.accuracy = 1000f
                builder.setLocation(location)
            }
        }
        val adSystemConfig: AdTaskHost? = owner.host
        // A null host skips the consent check; without consent the builder is reset before build.
        if (adSystemConfig != null && !adSystemConfig.hasConsent()) {
            builder.reset()
        }
        adViewBuilder.build().also {
            it.addListener(builder.build())
            loadedAd = it
        }
    }

    private val timeoutListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            this@NativeSplashAdLoadTask.onTimeout(event as Event)
        }
    }

    private val adListener: AdListener = object : AdListener() {
        override fun onAdClicked() {
            owner.onDispose()
        }

        override fun onAdClosed() {
            owner.reload()
        }

        override fun onAdLoaded() {
            // Ignores callbacks that arrive after the task has ended, such as a load after a
            // timeout has already failed it.
            if (isCancelled) return
            if (isFinished) return
            done()
        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            if (isCancelled) return
            if (isFinished) return
            Log2.logError("Admob.native.onAdFailedToLoad(), errorCode=$errorCode")
            val error = AdLoadError(errorCode)
            errorFinish(error)
        }
    }

    init {
        this.owner = owner
    }
}
