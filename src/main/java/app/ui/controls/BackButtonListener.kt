/*
 * A click listener that calls onBackPressed on an activity held only by a weak reference. It does
 * nothing once that activity has been collected.
 */
package app.ui.controls

import android.app.Activity
import android.view.View
import java.lang.ref.WeakReference

/**
 * Provides back button navigation
 */

class BackButtonListener : View.OnClickListener {
    private val activityRef : WeakReference<Activity>

    constructor(activity: Activity) : super() {
        activityRef = WeakReference(activity)
    }

    override fun onClick(view: View) {
        activityRef.get() ?: return
        activityRef.get()?.onBackPressed()
    }
}
