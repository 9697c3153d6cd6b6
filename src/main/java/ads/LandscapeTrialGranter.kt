package ads

import app.bridge.BuildFlags
import core.Clock
import yo.lib.mp.model.landscape.LandscapeInfo

object LandscapeTrialGranter {
	fun grantTrial(landscapeInfo: LandscapeInfo, rewardedTrial: Boolean) {
		landscapeInfo.rewardedTrial = true
		// A rewarded trial gives 3 days from timestamp 0. Otherwise it gives 1 day backdated
		// 86,100,000 ms (23 h 55 min), so it ends in about 5 minutes. Fake builds use 23 h 59 min.
		if (rewardedTrial) {
			landscapeInfo.trialDaysCounter = 3
			landscapeInfo.trialTimestamp = 0
		} else {
			landscapeInfo.trialDaysCounter = 1
			landscapeInfo.trialTimestamp =
				Clock.now() - 86100000 // a little less than a day
			if (BuildFlags.isFake) {
				// about a minute till the next day
				landscapeInfo.trialTimestamp =
					Clock.now() - 86340000
			}
		}
		landscapeInfo.apply()
	}
}
