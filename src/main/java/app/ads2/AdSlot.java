package app.ads2;

import android.app.Activity;

public interface AdSlot {
    boolean isLoading();

    boolean isVisible();

    void setCallback(AdCallback listener);

    void bindAd(AdData data);

    void showIn(Activity activity);
}
