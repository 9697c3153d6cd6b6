/*
 * Interstitial slot that is never loading or visible; the stored listener is never called, and
 * showIn and bindAd do nothing.
 */
package app.ads

import android.app.Activity
import app.ads2.AdListener
import ads.AdRequestData
import app.ads2.AdSlot

class StubInterstitialAd : AdSlot {
    private var listener: AdListener? = null

    override fun isLoading(): Boolean
        = false
    override fun isVisible(): Boolean
        = false

    override fun setCallback(listener: AdListener?) {
        this.listener = listener
    }

    override fun showIn(activity: Activity) {

    }

    override fun bindAd(request: AdRequestData) {

    }
}
