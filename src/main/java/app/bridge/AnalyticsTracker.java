package app.bridge;

import android.app.Activity;

import java.util.Map;

/**
 * Receives events with a map, screen views per activity, and user properties.
 */
public interface AnalyticsTracker {
    void trackEvent(String str, Map<String, ?> map);

    void trackScreen(Activity activity, String str);

    void setUserProperty2(String str, String str2);
}
