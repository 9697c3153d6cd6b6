package reward

import ads.AdsUnlocker
import app.bridge.Analytics
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Records the rewarded-ad attempts made to unlock a landscape's trial: each attempt is logged, and
 * grants the trial as the card's video does (three days when the reward was earned, else a short one).
 */
object AdRewardTracker {
    fun record(info: LandscapeInfo, success: Boolean) {
        val params = HashMap<String, Any?>()
        params["landscape"] = info.id
        params["success"] = success
        Analytics.logEvent("landscape_trial_reward", params)
        AdsUnlocker.unlockLandscape(info, success)
    }
}
