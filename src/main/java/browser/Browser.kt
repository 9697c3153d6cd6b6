/*
 * Opens a URI with an ACTION_VIEW intent started from the given activity.
 */
package browser

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import core.Logger

/** Opens a link in the user's browser. */
object Browser {
    @JvmStatic
    fun open(activity: Activity, uri: Uri) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            // With no app to handle the link, only a warning is logged and the call returns
            // normally.
            Logger.warn("Browser", "no browser for $uri")
        }
    }
}
