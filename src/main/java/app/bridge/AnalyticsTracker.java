/*
 * Declares the three analytics calls the app makes: named events with parameters, screen views
 * tied to an activity, and user properties.
 */
package app.bridge;

import android.app.Activity;

import java.util.Map;

public interface AnalyticsTracker {
    void trackEvent(String name, Map<String, ?> params);

    void trackScreen(Activity activity, String screenName);

    void setUserProperty2(String key, String value);
}
