/*
 * Loads native ads keyed by a string id, each shown inside a View bound to that id. loadAd creates
 * a loader stored in bannerAds. When it reports a load, the loader moves into loadedAds and
 * renderAd runs, and updateVisibility switches between the ad container and the no-ads screen. One
 * paused flag is shared by all ids: stop and stopAll set it, start clears it, and while it is set
 * loaded ads are recorded but not rendered. bindView must come before start for an id, since
 * loadAd throws without a view.
 */
package ads

import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.AdLoader
import app.ads2.AdListener
import app.ads2.AdTargeting
import app.ads2.AdTaskHost
import app.ads2.AdFactory
import subscription.SubscriptionNavigator
import app.res.R
import core.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import i18n.Strings

/**
 * Native banner controller
 *
 * Handles ad loading and the no-ad state.
 * Setup views with bindView
 */
class NativeBannerController(private val isAdServiceEnabled: Boolean) {
    /**
     * Used only in the log tag.
     */
    var placement = ""
    /**
     * When false, log() writes nothing.
     */
    var testMode = false

    // Bound views by id
    private val views = HashMap<String, View>()

    // Requested ads by id
    private val bannerAds = HashMap<String, AdLoader>()

    // Loaded ads by id
    private val loadedAds = HashMap<String, Any>()

    // Indicates that this helper is not shown at the time
    private var paused = false

    private val adsService: AdFactory get() = AdvertisingHolder.advertising

    private val locationManager get() = YoModel.locationManager

    private fun loadAd(id: String) {
        log("loadAd: $id")
        val bannerAd = bannerAds[id]
        // A loader that is still loading for this id is left alone; a finished one is replaced by
        // a new request.
        if (bannerAd != null && bannerAd.isLoading()) return;
        val view = views[id] ?: throw java.lang.IllegalStateException("Required value was null.")
        val adViewBuilder = adsService.createAdView(view.context, id)
            .setTargeting(object : AdTargeting() {})
            .setListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
                    Logger.log("Admob.native.onAdFailedToLoad(), errorCode=$errorCode")
                    log("onAdFailedToLoad: $id")
                    if (paused) return
                }

                override fun onAdLoaded() {
                    log("onAdLoaded: $id")
                    // Stores the loader itself, not an ad object. If dispose has cleared
                    // bannerAds, the callback does nothing.
                    val loader = bannerAds[id] ?: return
                    loadedAds[id] = loader
                    // The ad stays in loadedAds, so a later bindView for this id renders it
                    // instead of loading again.
                    if (paused) return
                    renderAd(id)
                }

                override fun onAdClosed() {
                }

                override fun onAdClicked() {
                    log("onAdClicked: $id")
                }
            })
        val adRequestBuilder = adsService.createRequestBuilder()
        val info = LocationInfoCollection.getOrNull(locationManager.resolveId(locationManager.selectedId))
        if (info != null && YoModel.remoteConfig.getBoolean("ad_set_location")) {
            val position = info.getEarthPosition()
            val location = Location("yowindow")
            location.latitude = position.latitude
            location.longitude = position.longitude
            location.accuracy = 1000f
            adRequestBuilder.setLocation(location)
        }
        // The cast gives null only when gdprController is null; any other value that is not an
        // AdTaskHost throws.
        val gdprController = YoModel.ad.gdprController as AdTaskHost?
        if (gdprController != null && !gdprController.hasConsent()) {
            adRequestBuilder.reset()
        }
        // A disabled ad service also resets the builder, after the location and consent steps.
        if (!isAdServiceEnabled) {
            adRequestBuilder.reset()
        }
        adViewBuilder.build().also { bannerAd ->
            bannerAd.addListener(adRequestBuilder.build())
            // Stored before the load completes so onAdLoaded can look it up by id.
            bannerAds[id] = bannerAd
        }
    }

    private fun log(message: String) {
        if (!testMode) return
        Logger.log("NativeBannerViewController($placement)", message)
    }

    fun dispose() {
        log("dispose")
        // stop reads views and loadedAds, so it must run before the maps are cleared.
        stopAll()
        views.clear()
        bannerAds.clear()
        loadedAds.clear()
    }

    /**
     * Binds the view to the given id.
     * Starts loading when no ad is loaded for the id yet, else renders the loaded ad.
     */
    fun bindView(id: String, view: View) {
        log("bindView: $id, $view")
        views[id] = view
        if (!loadedAds.containsKey(id)) {
            start(id)
        } else {
            renderAd(id)
        }
    }

    /**
     * Starts loading the ad with the given id.
     */
    fun start(id: String) {
        log("start: $id")
        // Clears the shared flag, so starting one id un-pauses callbacks for every id.
        paused = false
        updateVisibility(id)
        loadAd(id)
    }

    /**
     * Renders loaded ad on the View
     */
    private fun renderAd(id: String) {
        log("renderAd: $id")
        val view = views[id] ?: throw IllegalStateException("Required value was null.")
        // Requires an ad_container ViewGroup inside the bound view; the cast fails otherwise.
        val bannerView = view.findViewById<View>(R.id.ad_container) as ViewGroup
        val ad = loadedAds[id]
        log("renderAd: ad=$ad, container=${bannerView.childCount}")
        updateVisibility(id)
    }

    /**
     * Stops the ad with the given id
     */
    fun stop(id: String) {
        log("stop: $id")
        val ad = loadedAds[id]
        log("stop: ad=$ad")
        updateVisibility(id)
        paused = true
    }

    /**
     * Stops the ads of all bound views
     */
    fun stopAll() {
        // Copies the keys so the loop does not iterate over the live map.
        val ids = ArrayList(views.keys)
        log("stopAll: " + ids.size)
        for (id in ids) {
            stop(id)
        }
        paused = true
    }

    /**
     * Handles click on no-ads screen
     */
    private fun openPurchaseScreen(view: View) {
        log("onNoAdsClick")
        // When canUnlockForPeople is true the click does nothing, matching the "Advertising" label
        // set in updateRemoveAdsText.
        if (YoModel.licenseManager.canUnlockForPeople) return
        val intent = SubscriptionNavigator.createIntent(view.context, 0)
        view.context.startActivity(intent)
    }

    /**
     * Updates visibility of ad container and no-ad screen based on the information
     * about loaded ad for banner id
     */
    private fun updateVisibility(id: String) {
        val ad = loadedAds[id]
        // Example: with an entry for id, no_ads becomes GONE and ad_container VISIBLE. Without one
        // it is the reverse, and the remove-ads label is refreshed. Returns early if no view is
        // bound.
        val adVisible = ad != null
        val view = views[id] ?: return
        log("update: $id")
        val noAds = view.findViewById<ViewGroup>(R.id.no_ads)
        noAds.visibility = if (adVisible) View.GONE else View.VISIBLE
        noAds.setOnClickListener(noAdsClickListener)
        if (!adVisible) {
            updateRemoveAdsText(id)
        }
        val bannerView = view.findViewById<View>(R.id.ad_container) as ViewGroup
        bannerView.visibility = if (adVisible) View.VISIBLE else View.GONE
    }

    private fun updateRemoveAdsText(id: String) {
        val view = views[id] ?: return
        val noAds = view.findViewById<View>(R.id.no_ads) ?: return
        val removeAdsTextView = noAds.findViewById<TextView>(R.id.remove_ads_text) ?: return
        removeAdsTextView.text = Strings.localize("Remove ads")
        if (YoModel.licenseManager.canUnlockForPeople) {
            removeAdsTextView.text = Strings.localize("Advertising")
        }
    }

    private val noAdsClickListener = View.OnClickListener { view: View -> openPurchaseScreen(view) }

}
