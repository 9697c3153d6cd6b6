package app.debug

import android.content.Intent
import util.Check

/**
 * Keys used to set extra values to an Intent for origin notifications
 */
object NotificationExtras {
    @JvmField
    val TITLE_KEY = "title"
    @JvmField
    val MESSAGE_KEY = "message"
    @JvmField
    val ID_KEY = "id"
    @JvmField
    val ORIGIN_KEY = "origin"
    @JvmField
    val FIREBASE_ORIGIN = "firebase-notification"

    /**
     * True only for MAIN intents whose origin extra equals "firebase-notification"; other actions
     * return false even with that origin.
     */
    @JvmStatic
    fun isFirebaseNotification(intent: Intent): Boolean {
        return Intent.ACTION_MAIN == intent.getAction() && Check.areEqual(intent.getStringExtra(ORIGIN_KEY), FIREBASE_ORIGIN)
    }
}
