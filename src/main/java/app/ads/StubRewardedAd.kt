/*
 * Rewarded ad that is never ready and whose loadAd never calls back; setPlacement only stores the
 * string.
 */
package app.ads

import android.app.Activity
import app.ads2.AdProvider
import ads.AdRequestData

class StubRewardedAd : AdProvider {
    private var customData = ""

    override fun isReady(): Boolean
        = false

    override fun loadAd(request: AdRequestData, callback: AdProvider.AdRequest) {
    }

    override fun setPlacement(placement: String) {
        customData = placement
    }

    override fun showAd(activity: Activity, callback: AdProvider.AdClosedListener) {
        // Closes at once, so a caller waiting on the close callback goes on straight away.
        callback.onAdClosed()
    }

}
