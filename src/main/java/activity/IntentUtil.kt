package activity

import android.content.Intent

/**
 * Reads how the main screen was launched.
 */
object IntentUtil {
    /**
     * Whether the intent comes from outside the launcher (a widget, a notification, a link or a
     * file): it has another action than MAIN, or it names data or a location.
     */
    @JvmStatic
    fun isExternalLaunch(intent: Intent): Boolean {
        val action = intent.action
        if (action != null && action != Intent.ACTION_MAIN) {
            return true
        }
        return intent.data != null || intent.hasExtra("locationId")
    }
}
