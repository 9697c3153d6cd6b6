package core

import android.os.Build

/**
 * Facts about the system the app runs on; miui is true on Xiaomi's MIUI devices, whose
 * notification area takes a customised icon.
 */
object SystemInfo {
    @JvmField
    val miui: Boolean = Build.MANUFACTURER?.equals("Xiaomi", ignoreCase = true) == true
}
