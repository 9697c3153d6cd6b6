/*
 * Drives one rewarded-ad request behind a progress dialog: start subscribes to the rewarded and
 * interstitial owners and asks the dialog to show, which calls showAd. If no rewarded video is
 * loaded yet, it fires timeoutSignal so the dialog appears, starts a one-second DelayTimer and
 * loads both ads. Ticks update a countdown, and the wait ends on a rewarded load, on timeout, or
 * on a rewarded load error once the interstitial is ready. Then the rewarded video is shown if
 * loaded, else the interstitial, else NO_AD is posted. Each outcome goes out as a ResultEvent on
 * resultSignal through postResult, which unsubscribes first.
 */
package ads

import adsui.R
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import util.Check
import log.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import i18n.Strings
import timer.DelayTimer
import yo.lib.mp.model.YoModel
import java.util.concurrent.TimeUnit

class RewardedAdsController(activity: Activity) {
    private val activity: Activity
    private val rewardedOwner: RewardedVideoOwner
    private val interstitialOwner: InterstitialAdOwner2
    /**
     * Non-null exactly while waiting for an ad to load; showAd and onAdLoadedOrError use it as the
     * waiting flag.
     */
    private var waitTimer: DelayTimer? = null
    /**
     * Milliseconds waited so far, advanced by pollIntervalMs per tick and reset to 0 by startTimer
     * and stopTimer.
     */
    private var waitedMs: Int = 0
    /**
     * True from showAd until an ad is shown, NO_AD is posted or stop runs; load callbacks are
     * ignored while it is false.
     */
    private var showing = false
    private var paused = false
    private var destroyed = false
    var resultSignal = Signal<Any?>()
        private set
    /**
     * Internal signals consumed by ProgressDialog2: timeoutSignal opens the dialog, readySignal
     * updates its countdown, waitFinishedSignal dismisses it.
     */
    private val timeoutSignal = Signal<Any?>()
    private val closedSignal = Signal<Any?>()
    private val readySignal = Signal<Any?>()
    private val waitFinishedSignal = Signal<Any?>()
    private val progressDialog: ProgressDialog2
    /**
     * When true, the tick listener keeps counting and never calls onWaitFinished itself.
     */
    private var waitExpired = false

    /**
     * The casts assume YoModel.ad holds these concrete owner types and throw ClassCastException
     * otherwise. ProgressDialog2 is built last because its constructor subscribes to the signals
     * initialized above.
     */
    init {
        this.activity = activity
        val ad = YoModel.ad
        this.rewardedOwner = ad.rewardedVideoOwner as RewardedVideoOwner
        this.interstitialOwner = ad.interstitialOwner as InterstitialAdOwner2
        this.progressDialog = ProgressDialog2(activity, this)
    }

    fun start() {
        // Subscribing must come before show, because show may start loads whose callbacks need
        // these listeners.
        subscribe()
        progressDialog.show()
    }

    fun stop() {
        stopTimer()
        showing = false
    }

    fun destroy() {
        destroyed = true
        // Dismisses the dialog while its listener is still attached, before the signals are
        // cleared below.
        if (waitTimer != null) waitFinishedSignal.fire(null)
        stopTimer()
        unsubscribe()
        resultSignal.clear()
        timeoutSignal.clear()
        closedSignal.clear()
        waitFinishedSignal.clear()
    }

    /**
     * Whole seconds waited, truncated; for example 4500 ms gives 4.
     */
    val elapsedSeconds: Int
        get() = TimeUnit.MILLISECONDS.toSeconds(waitedMs.toLong()).toInt()

    fun pauseAd() {
        rewardedOwner.onPause()
    }

    fun resumeAd() {
        rewardedOwner.onResume()
    }

    private val interstitialClosedListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // An interstitial closing counts as REWARDED_CLOSED, which AdResult treats as success.
            postResult(AdResult(AdResult.REWARDED_CLOSED))
        }
    }

    private fun subscribe() {
        rewardedOwner.rewardedSignal.add(rewardedListener)
        rewardedOwner.closedSignal.add(closedListener)
        rewardedOwner.loadedSignal.add(loadedListener)
        rewardedOwner.loadErrorSignal.add(loadErrorListener)
        interstitialOwner.closeCallbacks.add(interstitialClosedListener)
    }

    private fun unsubscribe() {
        this.interstitialOwner.closeCallbacks.remove(interstitialClosedListener)
        this.rewardedOwner.rewardedSignal.remove(this.rewardedListener)
        this.rewardedOwner.closedSignal.remove(this.closedListener)
        this.rewardedOwner.loadedSignal.remove(this.loadedListener)
        this.rewardedOwner.loadErrorSignal.remove(this.loadErrorListener)
    }

    private fun requestAdAndWait() {
        log("requestAdLoadAndWait")
        // Opens the progress dialog before the timer starts, so progressText exists when the first
        // readySignal tick arrives.
        timeoutSignal.fire(null)
        startTimer()
        // While paused or destroyed the wait runs without starting any load.
        if (paused || destroyed) return
        // Guards RewardedVideoOwner.load, which throws when a load is already running.
        if (!this.rewardedOwner.isLoadingNow) rewardedOwner.load()
        val interOwner = this.interstitialOwner
        // Requests the interstitial as a fallback only when it is neither loading nor ready.
        if (!interOwner.isSlotLoading && !interOwner.isAdReady) {
            interstitialOwner.requestLoad()
        }
    }

    private fun startTimer() {
        log("startTimer")
        // A second timer would replace the only reference to the first; showAd returns early while
        // waitTimer is set.
        Check.assertTrue(waitTimer == null, "waitTimer NOT null")
        waitedMs = 0
        val timer = DelayTimer(pollIntervalMs)
        timer.tickEvent.add(waitTickListener)
        timer.start()
        waitTimer = timer
    }

    private val waitTickListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            waitedMs += pollIntervalMs.toInt()
            log("onWaitTimerTick: " + waitedMs + " of " + waitTimeoutMs)
            // With pollIntervalMs 1000 and waitTimeoutMs 5000, ticks at 1000 to 4000 only refresh
            // the countdown; the tick that brings waitedMs to 5000 ends the wait.
            if (waitExpired || waitedMs < waitTimeoutMs) {
                notifyReadyForWait()
                return
            }
            onWaitFinished()
        }
    }

    private fun notifyReadyForWait() {
        readySignal.fire(null)
    }

    private val rewardedListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("onVideoAdRewarded")
        }
    }

    private val closedListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("onVideoAdClosed")
            onAdClosed()
        }
    }

    private val loadedListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("onVideoAdLoaded")
            onAdLoadedOrError(true)
        }
    }

    private val loadErrorListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("onVideoAdLoadError")
            onAdLoadedOrError(false)
        }
    }

    private fun onAdLoadedOrError(loaded: Boolean) {
        // Acts only during an active wait. A rewarded load ends the wait at once; a rewarded load
        // error ends it early only if the interstitial is ready to take its place, otherwise the
        // timer runs on.
        if (paused || destroyed || !showing || waitTimer == null) return
        if (loaded || this.interstitialOwner.isAdReady) {
            onWaitFinished()
        }
    }

    private fun onWaitFinished() {
        log("onWaitFinish")
        // Stopping first keeps a later tick from calling onWaitFinished a second time.
        stopTimer()
        waitFinishedSignal.fire(null)
        onShowAdvertising()
    }

    private fun onShowAdvertising() {
        // Clears showing so later load callbacks are ignored and showAd can run again.
        showing = false
        // Falls back in order: rewarded video, then interstitial, then a NO_AD result.
        val hasRewarded = !destroyed && this.rewardedOwner.isLoaded();
        log("onShowAdvertising: videoLoaded=$hasRewarded")
        if (hasRewarded) {
            this.rewardedOwner.show(activity)
            return
        }
        val interOwner = this.interstitialOwner
        if (interOwner.isAdReady) {
            interOwner.show(activity)
            return
        }
        postResult(AdResult(AdResult.NO_AD))
    }

    private fun onAdClosed() {
        unsubscribe()
        // RewardedVideoOwner sets its dismissed flag only when a shown ad is dismissed, so a
        // failure to show yields CLOSED.
        val code: Int = if (rewardedOwner.isDismissed()) AdResult.REWARDED else AdResult.CLOSED
        postResult(AdResult(code))
    }

    private fun showAd() {
        Check.assertTrue(!showing, "Already showing")
        // If the assertion does not stop execution, this return keeps a second call from
        // restarting the flow.
        if (showing) return
        showing = true
        val hasRewarded = !paused && !destroyed && rewardedOwner.isLoaded()
        log("showAd: videoLoaded=" + hasRewarded + ", isLoading=" + rewardedOwner.isLoadingNow)
        if (hasRewarded) {
            onShowAdvertising()
            return
        }
        if (waitTimer != null) {
            // Already waiting
            log("showAd: already waiting...")
            return
        }
        requestAdAndWait()
    }

    private fun stopTimer() {
        log("stopTimer")
        waitTimer?.let {
            it.tickEvent.remove(waitTickListener)
            it.stop()
        }
        // Resetting waitedMs starts elapsedSeconds from 0 for the next wait.
        waitedMs = 0
        waitTimer = null
    }


    private fun postResult(result: AdResult) {
        // Unsubscribing before firing keeps late owner callbacks from posting a second result for
        // this request.
        unsubscribe()
        resultSignal.fire(ResultEvent(result))
    }

    private fun log(s: String) {
        Log2.debug(TAG, s)
    }

    /**
     * Carries the AdResult to resultSignal listeners under the event type "callback".
     */
    class ResultEvent(val result: AdResult) : Event("callback") {

    }

    /**
     * Progress dialog bound to one controller: its init attaches to the controller's private
     * signals, and show hands control to showAd.
     */
    class ProgressDialog2(
        private val activity: Activity,
        private val adsController: RewardedAdsController
    ) {
        private var dialog: AlertDialog? = null
        private lateinit var progressText: TextView

        init {

            adsController.timeoutSignal.add(object : EventListener<Any?> {
                override fun onEvent(value: Any?) {
                    showDialog()
                }
            })

            adsController.readySignal.add(object : EventListener<Any?> {
                override fun onEvent(value: Any?) {
                    // Shows the remaining whole seconds; after the first tick, 5 minus 1 gives 4.
                    progressText.text =
                        (TimeUnit.MILLISECONDS.toSeconds(waitTimeoutMs) - adsController.elapsedSeconds).toString()
                }
            })

            adsController.waitFinishedSignal.add(object : EventListener<Any?> {
                override fun onEvent(value: Any?) {
                    // Relies on timeoutSignal having opened the dialog before any wait ends.
                    Check.assertTrue(dialog != null, "Dialog null")
                    dialog?.dismiss()
                    dialog = null
                }
            })
        }

        private fun showDialog() {
            val builder = AlertDialog.Builder(activity)
            val inflater =
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val v = inflater.inflate(R.layout.ad_progress_dialog, null, false)
            progressText = v.findViewById(R.id.progress_text)
            progressText.text = Strings.format(
                TimeUnit.MILLISECONDS.toSeconds(waitTimeoutMs).toString()
            )
            builder.setView(v)
            builder.setOnCancelListener { onCancel(it) }
            val alertDialog = builder.create()
            // checkNotNull throws if the dialog has no window; the transparent background leaves
            // only the inflated layout visible.
            checkNotNull(alertDialog.window).setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.show()
            dialog = alertDialog
        }

        private fun onCancel(dialog: DialogInterface) {
            // Cancelling the dialog posts CANCEL first, then stop ends any running wait.
            adsController.postResult(AdResult(AdResult.CANCEL))
            adsController.stop()
        }

        fun show() {
            adsController.showAd()
        }
    }

    companion object {
        private const val TAG = "RewardedAdsController"
        /**
         * One countdown tick per second, so a wait lasts at most five ticks unless waitExpired is
         * set.
         */
        val pollIntervalMs = TimeUnit.SECONDS.toMillis(1)
        val waitTimeoutMs = TimeUnit.SECONDS.toMillis(5)

        /**
         * For free users, starts loading the rewarded video and the interstitial
         * when they are neither loaded nor loading.
         */
        fun showAdIfFree() {
            // The checks below mirror RewardedVideoOwner.load, which throws when already loaded or
            // loading.
            if (!YoModel.licenseManager.isFree) {
                return
            }
            val ad = YoModel.ad
            val rewardedOwner = ad.rewardedVideoOwner as RewardedVideoOwner
            if (!rewardedOwner.isLoadingNow && !rewardedOwner.isLoaded()) {
                rewardedOwner.load()
            }
            val interstitialOwner = ad.interstitialOwner as InterstitialAdOwner2
            if (!interstitialOwner.isSlotLoading && !interstitialOwner.isAdReady) {
                interstitialOwner.requestLoad()
            }
        }
    }
}
