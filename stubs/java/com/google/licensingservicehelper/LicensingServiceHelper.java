// Stand-in for the store's licensing service helper (not served here): every licence check
// refuses, and the refusal stays in force. The paywall it hands back opens the app's page in the
// system settings.
package com.google.licensingservicehelper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.provider.Settings;

public class LicensingServiceHelper {
    private Context context;

    public LicensingServiceHelper(Context context, String publicKey) {
        this.context = context;
    }

    public void checkLicense(LicensingServiceCallback callback) {
        if (context == null) {
            callback.applicationError("destroyed");
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        callback.dontAllow(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    public void showPaywall(PendingIntent pendingIntent) throws IntentSender.SendIntentException {
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }

    public void onDestroy() {
        context = null;
    }
}
