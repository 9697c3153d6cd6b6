package app.ads2;

import android.content.Context;
import android.view.LayoutInflater;

public interface AdFactory {
    AdTaskHost createInfoProvider();

    BannerAd createBannerView(Context context);

    AdUnit createEmptyAd();

    AdSlot createFeedAd(String adUnitId);

    AdLoaderBuilder createAdView(Context context, String str);

    AdInterstitial createPlacement(String adUnitId);

    AdUnit createDefaultAd();

    AdProvider createLoader(Context context);

    AdUnit createNativeView(Context context, int i);

    NativeAdView createLayoutView(LayoutInflater inflater);

    AdRequestBuilder createRequestBuilder();
}
