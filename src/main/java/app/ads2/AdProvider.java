package app.ads2;

import ads.AdRequestData;

import android.app.Activity;

public interface AdProvider {

    abstract class AdClosedListener {
        public abstract void onAdClosed();
    }

    abstract class AdRequest {
    }

    boolean isReady();

    void loadAd(AdRequestData data, AdRequest request);

    void setPlacement(String placement);

    void showAd(Activity activity, AdClosedListener closed);
}
