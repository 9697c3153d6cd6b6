package reward

import app.bridge.Analytics
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Records the rewarded-ad attempts made to unlock a landscape's trial: each attempt is logged, and
 * a successful one marks the landscape's trial as rewarded.
 */
object AdRewardTracker {
    fun record(info: LandscapeInfo, success: Boolean) {
        val params = HashMap<String, Any?>()
        params["landscape"] = info.id
        params["success"] = success
        Analytics.logEvent("landscape_trial_reward", params)
        if (success) {
            info.rewardedTrial = true
        }
    }
}
