/*
 * Sends the app's analytics calls to Firebase Analytics, which it fetches lazily from the app
 * context on first use. Screen views are not a separate call: trackScreen sends a "screen_view"
 * event through trackEvent. User properties go straight to Firebase.
 */
package app.host.startup

import android.app.Activity
import android.os.Bundle
import app.bridge.AnalyticsTracker
import com.google.firebase.analytics.FirebaseAnalytics
import system.AppHolder
import core.Logger

class AnalyticsService : AnalyticsTracker {

    private val analytics by lazy {
        FirebaseAnalytics.getInstance(AppHolder.get().context)
    }

    override fun trackEvent(name: String, map: Map<String, *>?) {
        Logger.log("RsFirebaseAnalytics", name)
        // Each value is stored as a string via toString, and a null value is stored as a null
        // string. A null map sends the event with a null bundle rather than an empty one.
        val bundle = if (map != null) Bundle().apply {
            for ((k, v) in map.entries) {
                putString(k, v?.toString())
            }
        } else null
        analytics.logEvent(name, bundle)
    }

    override fun trackScreen(activity: Activity, screenName: String?) {
        trackEvent("screen_view", mutableMapOf<String, String>().apply {
            if (screenName != null)
                this["firebase_screen_id"] = screenName
        })
    }

    override fun setUserProperty2(key: String, value: String?) {
        analytics.setUserProperty(key, value)
    }


}
