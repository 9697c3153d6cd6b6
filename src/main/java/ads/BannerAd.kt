package ads

import android.view.View
import app.ads2.AdListener

/**
 * A banner of one ad network: it loads a request into its view and reports through an [AdListener].
 */
abstract class BannerAd(
    /** The ad network that serves the banner, e.g. "admob". */
    @JvmField val network: String
) {
    abstract fun setRefreshRate(value: Int)
    abstract fun setAdListener(listener: AdListener?)
    abstract fun destroy()
    abstract fun loadAd(request: AdRequestData)
    abstract fun pause()
    abstract fun resume()
    abstract fun setAdSize(adSize: AdSize?)
    abstract fun getResponseId(): String?
    abstract fun getView(): View
    abstract fun setCustomData(str: String)
    abstract fun setPosition(position: Int)

    private var unitId: String? = null
    private var mode = 0

    /** The ad unit the banner loads from. */
    fun setAdUnitId(id: String) {
        unitId = id
    }

    fun getAdUnitId(): String? = unitId

    /** How the banner is laid out, as the network numbers its modes. */
    fun setMode(value: Int) {
        mode = value
    }

    /** The mediation adapter that served the last ad, or null when none did. */
    open fun mediationAdapterName(): String? = null

    fun view(): View = getView()

    fun setVisibility(visibility: Int) {
        getView().visibility = visibility
    }

    fun setListener(listener: AdListener?) = setAdListener(listener)

    fun setSize(size: AdSize?) = setAdSize(size)

    fun load(request: AdRequestData) = loadAd(request)
}
