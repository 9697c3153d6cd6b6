/*
 * Supplies inert ad objects for every slot the ad layer asks for, so callers get working types
 * that never load, show or report an ad. Each create call returns a new stub and ignores its
 * arguments. The one exception is createLayoutView, which wraps a bare View made from the
 * inflater's context. createEmptyAd hands back one shared 320×50 size, while createNativeView and
 * createDefaultAd return null.
 */
package app.ads

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import app.ads2.AdFactory
import app.ads2.AdInterstitial
import app.ads2.AdLoaderBuilder
import app.ads2.AdProvider
import app.ads2.AdRequestBuilder
import ads.AdSize
import app.ads2.AdSlot
import app.ads2.AdTaskHost
import ads.BannerAd
import app.ads2.NativeAdView

class StubAdFactory : AdFactory {

    /**
     * Made once per factory, so every createEmptyAd call on it returns this same object.
     */
    private val defaultSize = StubAdSize(320, 50)
    /**
     * Nothing in this class assigns it, so createDefaultAd returns null.
     */
    private var currentSize: AdSize? = null

    override fun createAdView(context: Context, unitId: String): AdLoaderBuilder {
        return StubAdLoaderBuilder()
    }

    override fun createBannerView(context: Context): BannerAd {
        return StubBannerAd(context)
    }

    override fun createNativeView(context: Context, index: Int): AdSize? {
        return null
    }

    override fun createLayoutView(layoutInflater: LayoutInflater): NativeAdView {
        return StubNativeAdView(View(layoutInflater.context))
    }

    override fun createRequestBuilder(): AdRequestBuilder {
        return StubAdRequestBuilder()
    }

    override fun createFeedAd(id: String): AdSlot {
        return StubInterstitialAd()
    }

    override fun createEmptyAd(): AdSize {
        return defaultSize
    }

    override fun createPlacement(id: String): AdInterstitial {
        return StubAppOpenAd()
    }

    override fun createLoader(context: Context): AdProvider {
        return StubRewardedAd()
    }


    override fun createDefaultAd(): AdSize? {
        return currentSize
    }

    override fun createInfoProvider(): AdTaskHost {
        return StubAdFragmentHandler()
    }
}
