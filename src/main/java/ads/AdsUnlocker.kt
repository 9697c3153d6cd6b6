package ads

import yo.lib.mp.model.landscape.LandscapeInfo

/** Unlocks a landscape after its rewarded video: a trial of it, long when the reward was earned. */
object AdsUnlocker {
    fun unlockLandscape(info: LandscapeInfo, success: Boolean) {
        LandscapeTrialGranter.grantTrial(info, success)
    }
}
