/*
 * Wraps one lazily created ad slot for adId and reports its life cycle through two signals.
 * requestLoad builds a request and binds it to the slot. It adds the selected location's
 * coordinates when remote config allows, and resets the builder when the host lacks consent. The
 * listener fires loadCallbacks after a load or a failure; on close it fires closeCallbacks and
 * calls requestLoad again. requestLoad must run once before show, because isStarted gates show and
 * both status getters.
 */
package ads

import android.app.Activity
import android.location.Location
import app.ads.AdOwner
import app.ads2.AdListener
import app.ads2.AdLoadEvent
import app.ads2.AdSlot
import app.ads2.AdTaskHost
import app.bridge.BuildFlags
import log.Log2
import rs.lib.mp.event.Signal
import core.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager

class InterstitialAdOwner2(private val adId: String, private val adConfig: AdTaskHost?) : AdOwner() {
	val loadCallbacks = Signal<Any?>()
	val closeCallbacks = Signal<Any?>()

	private var isBlocked = false
	private var isStarted = false
	private var isShowing = false


	/**
	 * The first access creates the slot and attaches adListener. The status getters reach it only
	 * after isStarted is true, because && stops at false.
	 */
	private val interstitialLazy: AdSlot by lazy {
		AdvertisingHolder.advertising.createFeedAd(adId).apply {
			setCallback(adListener)
		}
	}

	private val adListener: AdListener = object : AdListener() {
		override fun onAdImpression() {
		}


		override fun onAdClosed() {
			isShowing = false
			closeCallbacks.fire(null)
			requestLoad()
		}

		override fun onAdLoaded() {
			super.onAdLoaded()
			Log2.logIf(BuildFlags.adsDebug, "Admob.interstitial.onAdLoaded()")
			if (isBlocked) {
				return
			}
			loadCallbacks.fire(null)
		}

		override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
			Logger.log("Admob.interstitial.onAdFailedToLoad()")
			val event = AdLoadEvent()
			event.loadState = errorCode
			// Fires the same null payload as a successful load, so a listener that needs the
			// outcome has to read isAdReady.
			loadCallbacks.fire(null)
		}
	}

	/**
	 * Returns true if ad is loaded and ready to show
	 */
	val isAdReady: Boolean
		get() {
			return isStarted && interstitialLazy.isVisible
		}

	val isSlotLoading: Boolean
		get() {
			return isStarted && interstitialLazy.isLoading
		}

	fun requestLoad() {
		// Set before the blocked check, so even a blocked call lets show() proceed afterwards.
		isStarted = true
		if (isBlocked) return
		val adService = AdvertisingHolder.advertising
		val adRequestBuilder = adService.createRequestBuilder()
		// Throws while an ad is ready or loading, so callers check isAdReady and isSlotLoading first.
		if (isAdReady) throw IllegalStateException("Already loaded")
		if (isSlotLoading) throw IllegalStateException("Loading is in progress")
		var setLocation = YoModel.remoteConfig.getBoolean("ad_set_location")
		val locationManager: LocationManager = YoModel.locationManager
		val infoId = locationManager.resolveId(locationManager.selectedId)
		val info = LocationInfoCollection.getOrNull(infoId)
		if (info != null) {
			val position = info.getEarthPosition()
			if (setLocation) {
				val location = Location("yowindow")
				location.setLatitude(position.latitude)
				location.setLongitude(position.longitude)
				location.setAccuracy(1000f)
				adRequestBuilder.setLocation(location)
			}
		}
		// Runs after the location step, so a reset on missing consent applies to a builder that
		// already holds the location. A null host skips the check.
		if (adConfig != null && !adConfig.hasConsent()) {
			adRequestBuilder.reset()
		}
		val adRequest = adRequestBuilder.build()
		interstitialLazy.bindAd(adRequest)
	}

	fun show(activity: Activity) {
		if (!isStarted) {
			throw RuntimeException("interstitial is null, AdmobInterstialOwnder disposed")
		}
		// Only logs; showIn is still called on a slot that is not visible.
		if (!interstitialLazy.isVisible) {
			Logger.log("Interstitial is not loaded yet")
		}
		interstitialLazy.showIn(activity)
	}
}
