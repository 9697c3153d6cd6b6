package app.ads

import android.app.Activity
import app.ads2.AdListener
import ads.AdRequestData
import app.ads2.AdSlot

/**
 * Interstitial that never loads or shows; the stored listener is never called.
 */
class StubInterstitialAd : AdSlot {
    private var listener: AdListener? = null

    override val isLoading: Boolean
        get() = false
    override val isVisible: Boolean
        get() = false

    override fun setCallback(listener: AdListener?) {
        this.listener = listener
    }

    override fun showIn(activity: Activity) {

    }

    override fun bindAd(request: AdRequestData) {

    }
}
