/*
 * Abstract factory for the ads2 layer: each method returns one ad object, such as a task host,
 * banner or native view, size, slot, loader builder, interstitial, provider or request builder.
 * Some take an Android Context or an ad unit id.
 */
package app.ads2;

import ads.AdSize;
import ads.BannerAd;

import android.content.Context;
import android.view.LayoutInflater;

public interface AdFactory {
    AdTaskHost createInfoProvider();

    BannerAd createBannerView(Context context);

    AdSize createEmptyAd();

    AdSlot createFeedAd(String adUnitId);

    AdLoaderBuilder createAdView(Context context, String unitId);

    AdInterstitial createPlacement(String adUnitId);

    AdSize createDefaultAd();

    AdProvider createLoader(Context context);

    AdSize createNativeView(Context context, int i);

    NativeAdView createLayoutView(LayoutInflater inflater);

    AdRequestBuilder createRequestBuilder();
}
