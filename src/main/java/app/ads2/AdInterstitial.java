/*
 * Contract for an interstitial ad. Loading takes request data and a load callback, showing takes
 * an Activity and a show callback, and isLoaded reports the load state.
 */
package app.ads2;

import ads.AdRequestData;
import ads.InterstitialCallback;
import ads.InterstitialLoadCallback;

import android.app.Activity;

public interface AdInterstitial {
    boolean isLoaded();

    void loadInterstitial(AdRequestData data, InterstitialLoadCallback callback);

    void showInterstitial(Activity activity, InterstitialCallback callback);
}
