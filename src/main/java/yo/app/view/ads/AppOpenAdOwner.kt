/*
 * Owns one app-open ad provider and keeps at most one load task for it. load() starts an
 * AppOpenAdTask and clears the loadTask field when that task finishes. showAd() shows a ready ad
 * and, once the ad closes or fails to show, starts the next load and runs the caller's callback.
 * So after each shown ad, a fresh ad is loaded for the next call.
 */
package yo.app.view.ads

import core.Logger
import app.ads2.AdProvider
import android.app.Activity
import core.AppContext as PlatformContext
import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import ads.AdvertisingHolder
import rs.lib.mp.task.Task2

class AppOpenAdOwner {

    val ad: AdProvider = AdvertisingHolder.advertising.createLoader(PlatformContext.get())
    var loadTask: AppOpenAdTask? = null
    var lastLoadError = 0
        private set

    init {
        // Debug builds use one placement id and other builds use another; it is set once, before
        // any load.
        val placement = if (BuildFlags.isDebug) "ca-app-pub-3940256099942544/3419835294" else "ca-app-pub-0000000000000000/0000000000"
        ad.setPlacement(placement)
    }

    /**
     * Messages are dropped unless logging is enabled in the build flags.
     */
    private fun log(format: String, vararg data: Any?) {
        if (!BuildFlags.isLogEnabled) {
            return
        }
        Logger.debugFormat(LOG_TAG, format, *data)
    }

    fun dispose() {
        log("dispose")
    }

    /**
     * Callers must make sure no task is running; a second call while loadTask is set throws
     * IllegalStateException.
     */
    fun load() {
        val loadTask = this.loadTask
        if (loadTask != null) {
            throw IllegalStateException("loadTask is running when load() called")
        }
        val task = AppOpenAdTask(ad)
        // Set before start, so a task that finishes at once is not stored afterwards.
        task.onFinishCallback = Task2.FinishCallback { this.loadTask = null }
        this.loadTask = task
        task.start()
    }

    fun pause() {
        log("pause")
    }

    fun resume() {
    log("resume")
    }

    fun showAd(activity: Activity, callback: Runnable) {
        val loaded = ad.isReady
        log("showAd: loaded=%b", loaded)
        // When no ad is ready, the callback is never run, so the caller has to go on without it.
        if (!loaded) return
        ad.showAd(activity, object : AdProvider.AdClosedListener {
            override fun onFailedToShow(errorCode: Int) {
                log("onFailedToShow: errorCode=%d", errorCode)
                // A failed show reloads only when no load is already running, then lets the caller
                // continue.
                if (loadTask == null) {
                    load()
                }
                callback.run()
            }

            override fun onAdOpened() {
                log("onAdOpened")
            }

            override fun onAdClosed() {
                log("onAdClosed")
                // A load still running here is reported as a debug error and not restarted;
                // otherwise the next ad is loaded before the callback runs.
                if (loadTask != null) {
                    ErrorReporter.Debug.report(IllegalStateException("loadTask is running after ad dismiss"))
                } else {
                    load()
                }
                callback.run()
            }
        })
    }

    companion object {
        const val LOG_TAG = "AppOpenAdOwner"
    }

}
