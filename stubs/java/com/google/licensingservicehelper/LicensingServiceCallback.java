// Stand-in for the store's licensing service helper (not served here); see LicensingServiceHelper.
package com.google.licensingservicehelper;

import android.app.PendingIntent;

/**
 * Answers of a licence check.
 */
public interface LicensingServiceCallback {
    void allow(String payloadJson);

    void dontAllow(PendingIntent pendingIntent);

    void applicationError(String errorMessage);
}
