/*
 * Ad lifecycle callbacks with empty defaults, so subclasses override only the events they need.
 */
package app.ads2

abstract class AdListener {
	open fun onAdLoaded() {}
	open fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {}
	open fun onAdOpened() {}
	open fun onAdClicked() {}
	open fun onAdLeftApplication() {}
	open fun onAdClosed() {}
	open fun onAdImpression() {}
}
