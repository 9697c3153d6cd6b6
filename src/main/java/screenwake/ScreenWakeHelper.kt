package screenwake

import android.app.Activity
import android.os.Build
import android.view.WindowManager

/**
 * Lets an activity show over the lock screen and turn the screen on (an alarm going off); each
 * enable call has its disable call.
 */
object ScreenWakeHelper {
    @Suppress("DEPRECATION")
    private const val LOCK_SCREEN_FLAGS =
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD

    @JvmStatic
    fun enableLockScreenFlags(activity: Activity) {
        activity.window.addFlags(LOCK_SCREEN_FLAGS)
    }

    @JvmStatic
    fun disableLockScreenFlags(activity: Activity) {
        activity.window.clearFlags(LOCK_SCREEN_FLAGS)
    }

    @JvmStatic
    fun enableTurnScreenOn(activity: Activity) = setTurnScreenOn(activity, true)

    @JvmStatic
    fun disableTurnScreenOn(activity: Activity) = setTurnScreenOn(activity, false)

    @JvmStatic
    fun enableShowWhenLocked(activity: Activity) = setShowWhenLocked(activity, true)

    @JvmStatic
    fun disableShowWhenLocked(activity: Activity) = setShowWhenLocked(activity, false)

    @Suppress("DEPRECATION")
    private fun setTurnScreenOn(activity: Activity, on: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setTurnScreenOn(on)
        } else if (on) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    /** Below API 27 the window flag set by enableLockScreenFlags does this. */
    private fun setShowWhenLocked(activity: Activity, show: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(show)
        }
    }
}
