/*
 * Loads one app-open ad as a Task2. The task finishes as done when the ad loads, or with an error
 * on load failure or timeout. doStart builds a request carrying the selected location and starts a
 * timeout timer before asking the provider to load; doFinish unhooks and stops that timer. The
 * isFinished checks and the timer cleanup make the first outcome win, so later callbacks are
 * ignored.
 */
package yo.app.view.ads

import app.host.startup.AppContext
import timer.DelayTimer
import app.ads2.AdLoadEvent
import app.ads2.AdProvider
import app.ads2.AdTaskHost
import android.location.Location
import app.bridge.Analytics
import log.Log2
import core.Logger
import ads.AdvertisingHolder
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

class AppOpenAdTask(val ad: AdProvider) : Task2() {
   @JvmField
   var timeoutMs = 5000L
    /**
     * When the timer fires first, the task ends with a "timeout" error and analytics logs result
     * "timeout".
     */
    private val timeoutTick: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            Logger.debug("AppOpenAdLoadTask.timeout()")
            errorFinish(RsError("timeout", Strings.getString("Error")))
            val map = HashMap<String, String>()
            map["result"] = "timeout"
            Analytics.logEvent("app_open_ad_load", map)
        }
    }
    /**
     * Assigned in doStart and read in doFinish, so finishing relies on doStart having run.
     */
    private lateinit var timeoutTimer: DelayTimer

    init {
        setName("AppOpenAdTask")
    }

    override fun doStart() {
        Logger.debug("AppOpenAdTask.doStart()")
        val builder = AdvertisingHolder.advertising.createRequestBuilder()
        // Without consent the request builder is reset; with no gdpr controller, or with consent,
        // it is kept as created.
        var gdpr = YoModel.ad.gdprController as AdTaskHost?
        if (gdpr != null && !gdpr.hasConsent()) {
            builder.reset()
        }

        // The selected location id is resolved; a null result throws IllegalStateException and no
        // load is requested.
        val he = (AppContext.getInstance().model.locationManager.let {
            checkNotNull(it.resolveId(it.selectedId))
        })

        val position = LocationInfoCollection.get(he).getEarthPosition();
        // The selected location's earth position goes into an Android Location with 1000 m
        // accuracy, which the request carries.
        val info = Location("yowindow")
        info.latitude = position.latitude
        info.longitude = position.longitude
        info.accuracy = 1000F
        builder.setLocation(info)
        // The timer starts before the load request, so the timeout covers the whole load,
        // including a provider that never calls back.
        val timer = DelayTimer(timeoutMs, 1)
        timeoutTimer = timer
        timer.event.addListener(timeoutTick)
        timer.start()

        val request = builder.build()
        ad.loadAd(request, object : AdProvider.AdRequest  {
            override fun onAdFailedToLoad(loadEvent: Int) {
                Log2.log("AppOpenTask.onAdFailedToLoad()")
                // A failure arriving after the timeout is ignored, so the task is not finished
                // twice and analytics logs one result.
                if (isFinished()) {
                    return
                }
                val map = HashMap<String, String>()
                map["result"] = "failed"
                Analytics.logEvent("app_open_ad_load", map)
                AdLoadEvent().loadState = loadEvent
                errorFinish(RsError("error", Strings.getString("Error")))
            }

            override fun onAdLoaded() {
                Log2.log("AppOpenAdTask.onAdLoaded()")
                // A late success after a timeout or failure is ignored in the same way.
                if (isFinished()) {
                    return
                }
                val map = HashMap<String, String>()
                map["result"] = "loaded"
                Analytics.logEvent("app_open_ad_load", map)
                done()
            }
        })
    }

    override fun doFinish(e: TaskEvent) {
        Logger.debug("AppOpenAdTask.doFinish()")
        val timer = timeoutTimer
        // Removing the listener and stopping the timer keeps a pending timeout from calling
        // errorFinish on a task that has already finished.
        timer.event.remove(timeoutTick)
            timer.stop()
    }
}
