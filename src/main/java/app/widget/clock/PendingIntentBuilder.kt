package app.widget.clock

import android.app.PendingIntent

/**
 * Makes a widget button's PendingIntent when the views are built (each build takes a fresh
 * request code).
 */
fun interface PendingIntentBuilder {
    fun build(): PendingIntent
}
