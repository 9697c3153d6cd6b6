package app.ads

import android.app.Activity
import app.ads2.AdInterstitial
import ads.AdRequestData
import ads.InterstitialCallback
import ads.InterstitialLoadCallback

/**
 * App-open ad that never loads, and showing it gives no callback. Only a test's own call
 * ([rewardForTest]) makes it load and, once shown, report its reward and close.
 */
class StubAppOpenAd : AdInterstitial {
    private var loaded = false

    override fun isLoaded(): Boolean
        = loaded

    override fun loadInterstitial(request: AdRequestData, callback: InterstitialLoadCallback) {
        if (!rewardForTest) return
        loaded = true
        callback.onAdLoaded()
    }

    override fun showInterstitial(activity: Activity, callback: InterstitialCallback) {
        if (!loaded) return
        loaded = false
        callback.onUserEarnedReward()
        callback.onAdDismissedFullScreenContent()
    }

    companion object {
        /** Set by a test only: the ad loads and its viewer earns the reward. */
        @JvmField
        var rewardForTest = false
    }
}
