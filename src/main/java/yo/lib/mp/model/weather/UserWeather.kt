package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import settings.SettingsStore
import time.TimeUtils

/**
 * The weather that the user reported (one of the UserWeatherKt ids): which, when, and for how
 * long it holds. apply() keeps it in the settings and tells the listeners.
 */
class UserWeather {
    @JvmField
    val onChange = Signal<Any?>()

    var weatherId: String? = null
        get() {
            load()
            return field
        }
        private set

    private var gmtObserved = 0L
    private var expirationAgeMs = EXPIRATION_AGE_DEFAULT
    private var isLoaded = false

    fun setExpirationAgeMs(ms: Long) {
        load()
        expirationAgeMs = ms
    }

    /**
     * The weather the user sees now.
     */
    fun selectWeatherId(id: String?) {
        load()
        weatherId = id
        gmtObserved = TimeUtils.now()
    }

    /**
     * True without a report, or once its age passed the expiration age.
     */
    fun isExpired(): Boolean {
        load()
        return weatherId == null || TimeUtils.now() >= gmtObserved + expirationAgeMs
    }

    fun setContent(other: UserWeather) {
        other.load()
        isLoaded = true
        weatherId = other.weatherId
        gmtObserved = other.gmtObserved
        expirationAgeMs = other.expirationAgeMs
    }

    /**
     * Forgets the report, and keeps that.
     */
    fun clear() {
        isLoaded = true
        weatherId = null
        gmtObserved = 0L
        expirationAgeMs = EXPIRATION_AGE_DEFAULT
        apply()
    }

    fun apply() {
        val weather = LinkedHashMap<String, JsonElement>()
        JsonUtils.put(weather, KEY_WEATHER_ID, weatherId)
        JsonUtils.putLong(weather, KEY_GMT_OBSERVED, gmtObserved)
        JsonUtils.putLong(weather, KEY_EXPIRATION_AGE_MS, expirationAgeMs)
        SettingsStore.setString(SETTINGS_KEY, JsonUtils.stringify(JsonObject(mapOf(KEY_WEATHER to JsonObject(weather)))))
        onChange.dispatch(null)
    }

    private fun load() {
        if (isLoaded) return
        isLoaded = true
        val json = JsonUtils.getObject(JsonUtils.parseObjectOrNull(SettingsStore.get(SETTINGS_KEY)), KEY_WEATHER) ?: return
        weatherId = JsonUtils.getString(json, KEY_WEATHER_ID)
        gmtObserved = JsonUtils.getLong(json, KEY_GMT_OBSERVED, 0L)
        expirationAgeMs = JsonUtils.getLong(json, KEY_EXPIRATION_AGE_MS, EXPIRATION_AGE_DEFAULT)
    }

    private companion object {
        const val SETTINGS_KEY = "userWeather"
        const val KEY_WEATHER = "weather"
        const val KEY_WEATHER_ID = "weatherId"
        const val KEY_GMT_OBSERVED = "gmtObserved"
        const val KEY_EXPIRATION_AGE_MS = "expirationAgeMs"
        const val EXPIRATION_AGE_DEFAULT = 900000L
    }
}
