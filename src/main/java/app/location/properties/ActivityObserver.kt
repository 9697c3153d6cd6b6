package app.location.properties

import android.app.Activity
import rs.lib.mp.event.EventListener

/** Closes the screen's activity when its view model is done. */
class ActivityObserver(private val activity: Activity) : EventListener<Unit?> {
    override fun onEvent(e: Unit?) {
        activity.finish()
    }
}
