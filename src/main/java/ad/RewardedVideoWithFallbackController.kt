package ad

import ads.AdResult
import ads.RewardedAdsController
import android.app.Activity
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * Shows a rewarded video for an unlock, with the interstitial ad as its fallback (both run by
 * [RewardedAdsController]), and reports the outcome once through [onFinish].
 */
class RewardedVideoWithFallbackController(activity: Activity) {
    /** The outcome of the video: [result].isSuccess when the reward was earned. */
    class FinishEvent(val result: AdResult)

    val onFinish = Signal<FinishEvent>()

    private val controller = RewardedAdsController(activity)
    private var isFinished = false

    private val resultListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val event = value as? RewardedAdsController.ResultEvent ?: return
            if (isFinished) return
            isFinished = true
            onFinish.fire(FinishEvent(event.result))
        }
    }

    init {
        controller.resultSignal.add(resultListener)
    }

    fun start() {
        controller.start()
    }

    fun onPause() {
        controller.pauseAd()
    }

    fun onResume() {
        controller.resumeAd()
    }

    /** Stops the ads and drops the listeners; nothing is reported after this. */
    fun dispose() {
        isFinished = true
        controller.stop()
        controller.destroy()
        onFinish.clear()
    }
}
