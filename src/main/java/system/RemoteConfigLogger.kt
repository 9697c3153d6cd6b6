package system

import core.Logger
import core.RemoteConfigSource

/**
 * Stand-in: Firebase Remote Config is not served here, so the remote config answers with the
 * values built into the app (a key without one reads as false, null or 0) and logs each value
 * read, the first time its key is asked.
 */
class RemoteConfigLogger : RemoteConfigSource.Default() {
    private val logged: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    init {
        // Built-in values of parameters whose absence (0) would change behaviour: the model's own
        // transient weather radius, a temperature leap of a few degrees, and the rain reminder's
        // weather requests, which the config may switch off; a first start (no config downloaded
        // yet) offers the location onboarding.
        put("transient_weather_radius_meters", "15000")
        put("temperature_leap_threshold", "3")
        put("rain_notification_checks_weather", "true")
        put("location_onboarding", "true")
    }

    override fun getBoolean(key: String): Boolean = super.getBoolean(key).also { log(key, it) }

    override fun getString(key: String): String? = super.getString(key).also { log(key, it) }

    override fun getLong(key: String): Long = super.getLong(key).also { log(key, it) }

    private fun log(key: String, value: Any?) {
        if (logged.add(key)) Logger.log("RemoteConfig", "%s=%s", key, value)
    }
}
