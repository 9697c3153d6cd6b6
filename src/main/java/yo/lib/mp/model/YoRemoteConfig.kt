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
}
