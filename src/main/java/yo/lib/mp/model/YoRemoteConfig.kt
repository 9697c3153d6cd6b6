package yo.lib.mp.model

import core.RemoteConfigSource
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

    /** Whether the app may reach its servers only with the access lock on. */
    fun getServerAccessLock(): Boolean = service.getBoolean("server_access_lock")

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
    }
}
