package yo.lib.mp.model

import core.RemoteConfigSource
import settings.AppSettings
import rs.lib.mp.event.Signal

/**
 * The app's remote config: switches and parameters by key, read from [service].
 */
class YoRemoteConfig(@JvmField val service: RemoteConfigSource) {
    /** Dispatched when the values have changed. */
    @JvmField
    val onChange = Signal<Any?>()

    fun getBoolean(key: String): Boolean = service.getBoolean(key)

    fun getString(key: String): String? = service.getString(key)

    fun getLongParameter(key: String): Long = service.getLong(key)

    /**
     * How old the weather of the kind [requestId] ("current" or "forecast") may be when the user
     * comes back to the app before it is downloaded again; -1 turns the reload off.
     */
    fun getWeatherDownloadOnUserEntranceTimeoutMs(requestId: String): Long =
        service.getLong("weather_download_on_user_entrance_timeout_ms_$requestId")

    /** The version code of the newest release that the config announces; 0 when it names none. */
    fun getReleaseVersionCode(): Long = service.getLong("release_version_code")

    /** The config announces a release newer than the running app. */
    fun isNewReleaseAvailable(): Boolean {
        val releaseCode = getReleaseVersionCode()
        return releaseCode > 0 && releaseCode > AppSettings.FeatureFlags.getVersionCode()
    }

    /** The interstitial after the splash screen is shown at all (free edition); off unless the config turns it on. */
    fun toShowPostSplashInterstitial(): Boolean = service.getBoolean("show_post_splash_interstitial")

    /** The sale's discount on the yearly subscription in percent; 0 when there is no sale. */
    fun getDiscountPercent(): Long = service.getLong("sale_discount_percent")

    /**
     * The radar tile server's base URL: the remote config's, else the map server under the root
     * domain.
     */
    fun getRallelixRadarBaseUrl(): String {
        val url = service.getString("rallelix_radar_base_url")
        return if (url.isNullOrEmpty()) "https://map." + YoModel.rootDomain else url
    }

    /** Whether the app may reach its servers only with the access lock on. */
    fun getServerAccessLock(): Boolean = service.getBoolean("server_access_lock")

    /**
     * Whether background weather may be kept updated as often as in the foreground.
     */
    fun isAggressiveBackgroundDownloadAllowed(): Boolean = service.getBoolean("aggressive_background_download_allowed")

    /**
     * Whether downloads from the provider are held back in the background; the remote value is a
     * comma-separated list of provider ids.
     */
    fun isProviderLimitedInBackground(providerId: String?): Boolean {
        if (providerId == null) return false
        val list = service.getString("providers_limited_in_background") ?: return false
        return list.split(',').any { it.trim() == providerId }
    }

    /**
     * Starts the config for this run. With no download attempt on record (first start, or after
     * resetLastDownloadAttemptTimestamp), or on every start with DEBUG_NO_CACHE, the values that
     * [service] holds count as the download of this run and the attempt time is stored.
     */
    fun start() {
        if (!DEBUG_NO_CACHE && wasDownloaded()) return
        YoModel.settings.setLong(KEY_LAST_DOWNLOAD_ATTEMPT, time.TimeUtils.now())
    }

    companion object {
        /** Debug builds may set this to download the config on each start. */
        @JvmField
        var DEBUG_NO_CACHE = false

        private const val KEY_LAST_DOWNLOAD_ATTEMPT = "remoteConfigLastDownloadAttemptGmt"

        /** Forgets the last download attempt, so that the next start downloads again. */
        @JvmStatic
        fun resetLastDownloadAttemptTimestamp() {
            YoModel.settings.remove(KEY_LAST_DOWNLOAD_ATTEMPT)
        }

        /** Whether a download of the config has been made since the attempt time was last forgotten. */
        @JvmStatic
        fun wasDownloaded(): Boolean = YoModel.settings.get(KEY_LAST_DOWNLOAD_ATTEMPT) != null
    }
}
