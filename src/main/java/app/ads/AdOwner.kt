package app.ads

import app.ads2.AdTaskHost
import app.ads2.NativeAdData

/**
 * Owns one ad unit: loads its ad, keeps it until shown and reloads it after. The defaults describe
 * an owner with nothing loaded; subclasses override what they track.
 */
abstract class AdOwner {
    /** The ad unit id. */
    open val id: String? get() = null

    /** The ad system's consent host, or null when there is none. */
    open val host: AdTaskHost? get() = null

    /** The loaded native ad, or null. */
    open val ad: NativeAdData? get() = null

    open val isLoading: Boolean get() = false

    open fun isReady(): Boolean = false

    open fun load() {}

    open fun reload() {
        load()
    }

    open fun onDispose() {}

    fun isAdLoaded(): Boolean = isReady()

    /** Starts a load unless an ad is ready or a load is already running. */
    fun loadOnceOnly() {
        if (isLoading || isReady()) return
        load()
    }
}
