package app.ads

import android.app.Activity
import app.ads2.AdInterstitial
import ads.AdRequestData
import ads.InterstitialCallback
import ads.InterstitialLoadCallback

/**
 * App-open ad that never loads, and showing it gives no callback.
 */
class StubAppOpenAd : AdInterstitial {


    override fun isLoaded(): Boolean
        = false

    override fun loadInterstitial(request: AdRequestData, callback: InterstitialLoadCallback) {

    }

    override fun showInterstitial(activity: Activity, callback: InterstitialCallback) {

    }

}
