package ads

import settings.SettingsStore
import yo.lib.mp.model.landscape.LandscapeInfo

/** Landscapes unlocked by a rewarded video: their ids, one a line, in the settings store. */
object AdsUnlocker {
    private const val KEY = "adsUnlockedLandscapes"

    fun unlockLandscape(info: LandscapeInfo, success: Boolean) {
        if (!success || isUnlocked(info.id)) return
        val ids = SettingsStore.get(KEY).orEmpty()
        SettingsStore.setString(KEY, if (ids.isEmpty()) info.id else ids + "\n" + info.id)
    }

    fun isUnlocked(landscapeId: String): Boolean =
        SettingsStore.get(KEY).orEmpty().lines().contains(landscapeId)
}
