package app.bridge

/**
 * Hands events and user properties to the tracker that setTracker installs; without one they are
 * dropped.
 */
object Analytics {
    private var tracker: AnalyticsTracker? = null

    @JvmStatic
    fun setTracker(tracker: AnalyticsTracker?) {
        this.tracker = tracker
    }

    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, params: Map<String, *>? = null) {
        tracker?.trackEvent(name, params)
    }

    @JvmStatic
    fun log(name: String, params: Map<String, *>?) = logEvent(name, params)

    @JvmStatic
    fun track(name: String, params: Map<String, *>?) = logEvent(name, params)

    @JvmStatic
    fun trackEvent(name: String, params: Map<String, *>?) = logEvent(name, params)

    @JvmStatic
    fun setUserProperty(name: String, value: String?) {
        tracker?.setUserProperty2(name, value)
    }
}
