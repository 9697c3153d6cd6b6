/*
 * Feed ad slot contract: set a listener, bind request data, show in an Activity, and query the
 * loading and visible state.
 */
package app.ads2;

import ads.AdRequestData;

import android.app.Activity;

public interface AdSlot {
    boolean isLoading();

    boolean isVisible();

    void setCallback(AdListener listener);

    void bindAd(AdRequestData data);

    void showIn(Activity activity);
}
