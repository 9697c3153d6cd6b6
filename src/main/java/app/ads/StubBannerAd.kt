/*
 * The setters keep their values in fields, yet only the listener is read again, by loadAd.
 * getResponseId returns null because responseId is never assigned. destroy, pause, resume and
 * setPosition do nothing.
 */
package app.ads

import android.content.Context
import android.view.View
import app.ads2.AdListener
import ads.AdRequestData
import ads.AdSize
import ads.BannerAd

/**
 * Banner that loads nothing: each request reports "no ad", and its view stays hidden.
 */
class StubBannerAd(context: Context) : BannerAd("dummy") {
    private val view: View
    private var refreshRate = 0
        private set
    private var listener: AdListener? = null
    private var adSize: AdSize? = null
    private var responseId: String? = null
    private var customData = ""

    init {
        // GONE keeps the view out of layout, so it takes no space where a banner would sit.
        view = View(context)
        view.visibility = View.GONE
    }

    override fun setRefreshRate(value: Int) {
        refreshRate = value
    }

    override fun setAdListener(listener: AdListener?) {
        this.listener = listener
    }

    override fun destroy() {

    }

    /** No network serves it: every request ends in "no ad". */
    override fun loadAd(request: AdRequestData) {
        // With no listener set, the failure goes nowhere, so setAdListener must come before loadAd
        // for a caller to hear it.
        listener?.onAdFailedToLoad(3, "no fill")
    }

    override fun pause() {

    }

    override fun resume() {

    }

    override fun setAdSize(adSize: AdSize?) {
        this.adSize = adSize
    }

    override fun getResponseId(): String? {
        return responseId
    }

    override fun getView(): View {
        return view
    }

    override fun setCustomData(str: String) {
        customData = str
    }

    override fun setPosition(position: Int) {

    }

}
