/*
 * Static helpers that read device and system state (Android version, notification switches, screen
 * and navigation bar geometry, heap, installed packages) and open system settings screens. Nothing
 * is cached: each call asks the system again. Every open* method ends in the private start, so any
 * context, not only an activity, can open a settings screen. Channel-related calls degrade by
 * version: below API 26 a channel counts as enabled, and channel settings fall back to the app's
 * notification settings, which in turn fall back to the app details screen.
 */
package app.device

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.AlarmClock
import android.provider.Settings
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import kotlin.math.roundToInt

/**
 * What the app asks of the device and the system settings screens it opens.
 */
object DeviceUtils {
    /**
     * The values that getNavigationBarLocation returns.
     */
    const val NAVIGATION_BAR_NONE = 0
    const val NAVIGATION_BAR_BOTTOM = 1
    const val NAVIGATION_BAR_RIGHT = 2

    @JvmStatic
    val isLollipopOrLater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    /**
     * Downloads can be left to the system's job scheduler (API 21 and later).
     */
    @JvmField
    val supportsScheduledDownloads: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    @JvmStatic
    fun isNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean = isNotificationsEnabled(context)

    /**
     * A channel that does not exist yet counts as enabled: it is created with the app's defaults.
     */
    @JvmStatic
    fun isChannelEnabled(context: Context, channelId: String): Boolean {
        // Below API 26 notification channels do not exist, so no channel can be switched off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = manager.getNotificationChannel(channelId) ?: return true
        // Only IMPORTANCE_NONE, which is what a channel the user blocked has, counts as disabled;
        // a low but nonzero importance is still enabled.
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    @JvmStatic
    fun canResolveIntent(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()

    /**
     * Uses the system density, not a context's; for example 10 dp at density 2.75 gives 27.5,
     * which rounds to 28.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

    @JvmStatic
    fun getAlarmsIntent(): Intent = Intent(AlarmClock.ACTION_SHOW_ALARMS)

    @JvmStatic
    fun getAppSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

    /**
     * Memory the app's heap can still grow by, in megabytes.
     */
    @JvmStatic
    fun getAvailableMemoryMb(): Long {
        val runtime = Runtime.getRuntime()
        // The part of the heap already claimed from the system that is actually in use.
        val used = runtime.totalMemory() - runtime.freeMemory()
        // For example max 256 MB, total 100 MB, free 20 MB: used is 80 MB and the result is 176;
        // integer division drops any partial megabyte.
        return (runtime.maxMemory() - used) / (1024 * 1024)
    }

    @JvmStatic
    fun getCacheDirectory(context: Context): File = context.cacheDir

    /**
     * Height of the system navigation bar in pixels, 0 when the system declares none.
     */
    @JvmStatic
    fun getNavigationBarHeight(context: Context): Float {
        val resources = context.resources
        // getIdentifier returns 0 when the platform has no such dimension, which is why the id is
        // checked before it is read.
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimension(id) else 0f
    }

    /**
     * Where the navigation bar takes room from the app's window: NAVIGATION_BAR_NONE, _BOTTOM or
     * _RIGHT, found by comparing the real display size with the size left to the app.
     */
    @JvmStatic
    fun getNavigationBarLocation(context: Context): Int {
        val real = getRealScreenSize(context)
        val metrics = context.resources.displayMetrics
        return when {
            // Bottom is tested first, so a display smaller in both directions is reported as
            // BOTTOM; e.g. real 1080x2400 with metrics 1080x2274 gives BOTTOM.
            metrics.heightPixels < real.y -> NAVIGATION_BAR_BOTTOM
            metrics.widthPixels < real.x -> NAVIGATION_BAR_RIGHT
            else -> NAVIGATION_BAR_NONE
        }
    }

    @JvmStatic
    fun getRealScreenSize(context: Context): Point {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        // getRealSize includes the areas taken by system bars, which displayMetrics leaves out;
        // the comparison above depends on that difference.
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealSize(size)
        return size
    }

    @JvmStatic
    fun getVersionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // On API 28 and later the result carries the major version code in its upper 32 bits.
        return PackageInfoCompat.getLongVersionCode(info)
    }

    @JvmStatic
    fun isEmulator(): Boolean {
        // Any single match marks an emulator; a null fingerprint is read as empty so the string
        // checks cannot throw.
        val fingerprint = Build.FINGERPRINT ?: ""
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown") ||
            fingerprint.contains("emulator") || Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.contains("sdk")
    }

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            // getPackageInfo throws NameNotFoundException instead of returning null for an unknown
            // package, so reaching this line means it was found.
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun isScreenOn(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isInteractive
    }

    /**
     * True for preinstalled system apps and for system apps that were later updated.
     */
    @JvmStatic
    fun isSystemApp(context: Context): Boolean =
        context.applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

    @JvmStatic
    fun shouldShowRationale(activity: Activity, permission: String): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    @JvmStatic
    fun openAppNotificationSettings(context: Context) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            // Before API 26 there is no per-app notification screen, so the app details screen
            // opens instead.
            getAppSettingsIntent(context)
        }
        start(context, intent)
    }

    @JvmStatic
    fun openNotificationSettings(context: Context) = openAppNotificationSettings(context)

    @JvmStatic
    fun openChannelSettings(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Without channels, the closest screen is the app's notification settings.
            openAppNotificationSettings(context)
            return
        }
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        start(context, intent)
    }

    @JvmStatic
    fun openLocationSettings(context: Context) {
        start(context, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    /**
     * Outside an activity the settings screen needs a task of its own.
     */
    private fun start(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
