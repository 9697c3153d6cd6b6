/*
 * Creates activity and broadcast PendingIntents. It adds FLAG_IMMUTABLE to the caller's flags on
 * Android 12 (API 31) and later, where a mutability flag is required, and passes the flags
 * unchanged on older versions.
 */
@file:JvmName("PendingIntentUtils")

package app.device

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

fun getActivityPendingIntent(
    context: Context,
    requestCode: Int,
    intent: Intent,
    flags: Int,
): PendingIntent {
    val i = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // For example, FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE on these
        // versions.
        flags or PendingIntent.FLAG_IMMUTABLE
    } else {
        flags
    }
    return PendingIntent.getActivity(context, requestCode, intent, i)
}

fun getBroadcastPendingIntent(
    context: Context,
    requestCode: Int,
    intent: Intent,
    flags: Int,
): PendingIntent {
    val i = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        flags or PendingIntent.FLAG_IMMUTABLE
    } else {
        flags
    }
    return PendingIntent.getBroadcast(context, requestCode, intent, i)
}

fun getBroadcastPendingIntentDirect(
    context: Context,
    requestCode: Int,
    intent: Intent,
    flags: Int,
): PendingIntent? {
    val i = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        flags or PendingIntent.FLAG_IMMUTABLE
    } else {
        flags
    }
    // The nullable return lets callers pass FLAG_NO_CREATE and get null when no matching
    // PendingIntent exists.
    return PendingIntent.getBroadcast(context, requestCode, intent, i)
}
