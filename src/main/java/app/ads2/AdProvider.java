package app.ads2;

import ads.AdRequestData;

import android.app.Activity;

public interface AdProvider {

    /** Show callbacks; only the close must be handled. */
    interface AdClosedListener {
        void onAdClosed();

        default void onAdOpened() {
        }

        default void onFailedToShow(int errorCode) {
        }
    }

    /** Load callbacks: one of them ends each load. */
    interface AdRequest {
        void onAdLoaded();

        void onAdFailedToLoad(int errorCode);
    }

    boolean isReady();

    void loadAd(AdRequestData data, AdRequest request);

    void setPlacement(String placement);

    void showAd(Activity activity, AdClosedListener closed);
}
