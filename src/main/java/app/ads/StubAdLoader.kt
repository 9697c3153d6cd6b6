package app.ads

import app.ads2.AdLoader
import ads.AdRequestData

/**
 * Loader that never loads and ignores listeners.
 */
class StubAdLoader : AdLoader {
    override val isLoading: Boolean
        get() = false

    override fun addListener(request: AdRequestData) {}
}
