/*
 * Each getter and setter pair maps onto one fixed key of SettingsStore, so these values persist
 * apart from OptionsNode invalidation. Longs default to 0, booleans to false and the version code
 * to -1. Nothing is cached here, so every call reads or writes the store directly.
 */
package yo.lib.mp.model.options

import settings.SettingsStore

/**
 * General app state kept in the model's settings store rather than in the options tree.
 */
object GeneralSettings {
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week; the product fits in an Int, and the L
     * makes the constant a Long.
     */
    const val NEW_LANDSCAPES_CHECK_INTERVAL_MS = 7 * 24 * 60 * 60 * 1000L

    /**
     * An alias of the shared store object, so every accessor here works on the same storage.
     */
    private val store = SettingsStore

    /**
     * Takes a free-form key, unlike the accessors below, each of which fixes its own key.
     */
    @JvmStatic
    fun getBoolean(key: String, default: Boolean): Boolean = store.getBoolean(key, default)

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) {
        store.setBoolean(key, value)
    }

    @JvmStatic
    fun getLaunchCount(): Long = store.getLong("launchCount", 0)

    @JvmStatic
    fun getActivitySessionCount(): Long = store.getLong("activitySessionCount", 0)

    /**
     * Overwrites the count. A caller that increments it reads, adds and writes back, and nothing
     * here makes that atomic.
     */
    @JvmStatic
    fun setActivitySessionCount(value: Long) {
        store.setLong("activitySessionCount", value)
    }

    @JvmStatic
    fun getAppPauseTimestamp(): Long = store.getLong("appPauseTimestamp", 0)

    @JvmStatic
    fun setAppPauseTimestamp(value: Long) {
        store.setLong("appPauseTimestamp", value)
    }

    @JvmStatic
    fun getClientId(): String? = store.get("clientId")

    @JvmStatic
    fun setClientId(value: String?) {
        store.setString("clientId", value)
    }

    @JvmStatic
    fun getUserRootDomain(): String? = store.get("userRootDomain")

    @JvmStatic
    fun setUserRootDomain(value: String?) {
        store.setString("userRootDomain", value)
    }

    @JvmStatic
    fun getServerRootDomain(): String? = store.get("serverRootDomain")

    @JvmStatic
    fun setServerRootDomain(value: String?) {
        store.setString("serverRootDomain", value)
    }

    /** -1 until a version code has been stored. */
    @JvmStatic
    fun getLastVersionCode(): Int = store.getLong("lastVersionCode", -1).toInt()

    /**
     * Widened to a Long for the store and narrowed by toInt when read, so any Int round-trips
     * unchanged.
     */
    @JvmStatic
    fun setLastVersionCode(value: Int) {
        store.setLong("lastVersionCode", value.toLong())
    }

    @JvmStatic
    fun getLastHomeCountryCode(): String? = store.get("lastHomeCountryCode")

    @JvmStatic
    fun setLastHomeCountryCode(value: String?) {
        store.setString("lastHomeCountryCode", value)
    }

    @JvmStatic
    fun getRuConfigFetchPolicy(): String? = store.get("ruConfigFetchPolicy")

    @JvmStatic
    fun setRuConfigFetchPolicy(value: String?) {
        store.setString("ruConfigFetchPolicy", value)
    }

    @JvmStatic
    fun getRuConfigLastDownloadGmt(): Long = store.getLong("ruConfigLastDownloadGmt", 0)

    @JvmStatic
    fun setRuConfigLastDownloadGmt(value: Long) {
        store.setLong("ruConfigLastDownloadGmt", value)
    }

    @JvmStatic
    fun getNewLandscapesCheckGmt(): Long = store.getLong("newLandscapesCheckGmt", 0)

    @JvmStatic
    fun setNewLandscapesCheckGmt(value: Long) {
        store.setLong("newLandscapesCheckGmt", value)
    }

    @JvmStatic
    fun isNewLandscapesNotificationPending(): Boolean = store.getBoolean("newLandscapesNotificationPending", false)

    @JvmStatic
    fun setNewLandscapesNotificationPending(value: Boolean) {
        store.setBoolean("newLandscapesNotificationPending", value)
    }

    @JvmStatic
    fun isLandscapeMovedToStorage(): Boolean = store.getBoolean("landscapeMovedToStorage", false)

    @JvmStatic
    fun setLandscapeMovedToStorage(value: Boolean) {
        store.setBoolean("landscapeMovedToStorage", value)
    }

    @JvmStatic
    fun isLocationOnboardingSeen(): Boolean = store.getBoolean("locationOnboardingSeen", false)

    @JvmStatic
    fun setLocationOnboardingSeen(value: Boolean) {
        store.setBoolean("locationOnboardingSeen", value)
    }

    /**
     * There is no dedicated setter. setBoolean with the key "fixAerisStationPrefixesMigrated" is
     * how this object can set it, and until then it reads false.
     */
    @JvmStatic
    fun isFixAerisStationPrefixesMigrated(): Boolean = store.getBoolean("fixAerisStationPrefixesMigrated", false)
}
