package app.host.startup

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells AppContext when the app's activities start, stop, pause and resume: the app is paused while
 * none of its activities is in front. A stop that is not a configuration change counts as a save.
 */
class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        AppContext.getInstance().onActivityStarted()
    }

    override fun onActivityResumed(activity: Activity) {
        AppContext.getInstance().resumeApp()
    }

    override fun onActivityPaused(activity: Activity) {
        AppContext.getInstance().pauseApp()
    }

    override fun onActivityStopped(activity: Activity) {
        AppContext.getInstance().onActivityStopped(!activity.isChangingConfigurations)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
