/*
 * Runs one NativeSplashAdLoadTask at a time for an ad id and reports its outcome through
 * resultSignal. load starts a task and keeps it in loadTask, which is what isLoading reports. The
 * task's finish callback clears loadTask, so another load is allowed, and fires an AdLoadEvent
 * carrying the AdLoadError code, if any, as loadState.
 */
package ads

import app.ads2.AdLoadEvent
import app.ads2.AdTaskHost
import app.ads2.NativeAdData
import app.ads.AdOwner
import rs.lib.mp.event.Signal
import yo.lib.mp.ad.AdLoadError

class InterstitialAdOwner(private val adId: String, private val config: AdTaskHost?) : AdOwner() {
    private var stopped = false
    var resultSignal = Signal<AdLoadEvent>()
    var loadTask: NativeSplashAdLoadTask? = null

    override val id: String? get() = adId
    override val host: AdTaskHost? get() = config
    override val ad: NativeAdData?
        get() = null

    override fun isReady(): Boolean {
        return ad != null
    }

    override val isLoading: Boolean
        get() = loadTask != null


    override fun onDispose() {
    }

    override fun load() {
        if (stopped) return
        // A second load while a task is pending throws, so callers check isLoading first; reload
        // goes through the same guards.
        if (loadTask != null) error("loadTask is not null")
        val loader = NativeSplashAdLoadTask(this).apply {
            onFinishSignal.addLambda {
                this@InterstitialAdOwner.loadTask = null
                val e = this.error as AdLoadError?
                val details = AdLoadEvent().apply {
                    if (e != null) {
                        // Without an error, loadState keeps the default value AdLoadEvent starts
                        // with.
                        loadState = e.errorCode
                    }
                }
                resultSignal.fire(details)
            }
        }
        loader.start()
        loadTask = loader
    }

    override fun reload() {
        load()
    }
}
