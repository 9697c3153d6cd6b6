package app.ads2;

import android.app.Activity;

public interface AdInterstitial {
    boolean isLoaded();

    void loadInterstitial(AdData data, InterstitialLoadCallback callback);

    void showInterstitial(Activity activity, InterstitialCallback callback);
}
