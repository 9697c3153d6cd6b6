package ads

import core.Logger

/**
 * Stand-in: there is no ad network here. Preparing the ads (done when a free user opens a screen
 * with banners) only records that it was asked.
 */
class AdsManager {
    companion object {
        @JvmStatic
        var isPrepared = false
            private set

        @JvmStatic
        fun prepare() {
            if (isPrepared) return
            isPrepared = true
            Logger.info("AdsManager", "prepare: no ad network (stand-in)")
        }
    }
}
