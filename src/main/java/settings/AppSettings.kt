package settings

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Debug
import androidx.core.content.pm.PackageInfoCompat
import core.AppContext

/**
 * Display metrics and device capabilities that the app reads.
 */
class AppSettings {
    companion object {
        private val context
            get() = AppContext.getContext()

        val dpi: Int
            get() = context.resources.displayMetrics.densityDpi

        @JvmStatic
        fun getDensity(): Float = context.resources.displayMetrics.density

        @JvmStatic
        fun getDpiScale(): Float = context.resources.displayMetrics.density

        @JvmStatic
        fun isLargeScreen(): Boolean = config.FeatureFlags.isLargeScreen()

        @JvmStatic
        fun isTablet(): Boolean = config.FeatureFlags.isTablet()

        /** The app runs on Android, never on a desktop. */
        @JvmStatic
        fun isDesktop(): Boolean = false

        @JvmStatic
        fun isAndroid(): Boolean = true

        @JvmStatic
        fun androidApiLevel(): Int = Build.VERSION.SDK_INT

        @JvmStatic
        fun isWideLayout(): Boolean = config.FeatureFlags.isWide()

        /** Scoped storage came with Android 10. */
        @JvmStatic
        /** The radar legend's middle section widens to its title outside English, whose titles run longer. */
        fun needsWideLegend(): Boolean = java.util.Locale.getDefault().language != "en"

        /** Plain HTTP for the radar server on systems too old for its TLS (before Android 5). */
        fun useHttp(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP

        fun isStorageSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        @JvmStatic
        fun openUrl(url: String) = FeatureFlags.openUrl(url)

        /** A one-line report of the display and memory figures, for the debug log. */
        @JvmStatic
        fun describe(): String {
            val runtime = Runtime.getRuntime()
            return "dpi=$dpi, density=${getDensity()}, largeScreen=${isLargeScreen()}, tablet=${isTablet()}, " +
                "api=${androidApiLevel()}, javaHeapUsed=${runtime.totalMemory() - runtime.freeMemory()}, " +
                "javaHeapMax=${runtime.maxMemory()}, nativeHeap=${FeatureFlags.getNativeMemory()}"
        }

        /** Pixels per density-independent pixel. */
        val scale: Float
            get() = context.resources.displayMetrics.density

        /** Distance in pixels a touch travels before it counts as a drag. */
        val dragThreshold: Float
            get() = android.view.ViewConfiguration.get(context).scaledTouchSlop.toFloat()

        /** Local landscape files are identified by their file url. */
        @JvmStatic
        var isLocalIdEnabled: Boolean = false
    }

    object FeatureFlags {
        @JvmStatic
        fun getPlatform(): String = "android"

        @JvmStatic
        fun getApiLevel(): Int = android.os.Build.VERSION.SDK_INT

        @JvmStatic
        fun isSmallScreen(): Boolean = config.FeatureFlags.isSmallScreen()

        /** Screens may lock the orientation on phones; tablets keep the one the user holds. */
        @JvmStatic
        fun isOrientationLockSupported(): Boolean = !config.FeatureFlags.isTablet()

        /** Opens url in the browser or the app that handles it. */
        @JvmStatic
        fun openUrl(url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        @JvmStatic
        fun getVersionName(): String? = context.packageManager.getPackageInfo(context.packageName, 0).versionName

        @JvmStatic
        fun versionName(): String? = getVersionName()

        @JvmStatic
        fun getVersionCode(): Long =
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

        /** Bytes allocated on the native heap. */
        @JvmStatic
        fun getNativeMemory(): Long = Debug.getNativeHeapAllocatedSize()

        /** The fps and memory monitor is part of the build; DebugOptions shows it by default in debug builds. */
        @JvmStatic
        fun isNanoMonitorEnabled(): Boolean = true

        /**
         * The overflow menu lists "Locations" in landscape orientation, where the main screen has
         * no room for its location button.
         */
        @JvmStatic
        val isLocationsMenuEnabled: Boolean
            get() = true
    }
}
