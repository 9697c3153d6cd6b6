package adcore

import android.app.Activity

/**
 * Owns a rewarded ad unit: loads the ad and shows it, and tells whether the user dismissed it.
 */
abstract class RewardedAdOwner {
    abstract fun load()

    abstract fun isLoaded(): Boolean

    abstract fun isDismissed(): Boolean

    abstract fun show(activity: Activity)

    abstract fun onPause()

    abstract fun onResume()

    abstract fun dispose()
}
