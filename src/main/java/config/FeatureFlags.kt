package config

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import core.AppContext
import settings.AppSettings

/**
 * Screen size classes of the device, from the current configuration.
 */
object FeatureFlags {
    private val configuration: Configuration
        get() = AppContext.getContext().resources.configuration

    private val sizeClass: Int
        get() = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

    @JvmStatic
    fun isSmall(): Boolean = sizeClass == Configuration.SCREENLAYOUT_SIZE_SMALL

    @JvmStatic
    fun isSmallScreen(): Boolean = isSmall()

    @JvmStatic
    fun isCompactScreen(): Boolean = isSmall()

    @JvmStatic
    fun isMedium(): Boolean = sizeClass == Configuration.SCREENLAYOUT_SIZE_NORMAL

    @JvmStatic
    fun isLarge(): Boolean = sizeClass >= Configuration.SCREENLAYOUT_SIZE_LARGE

    @JvmStatic
    fun isLargeScreen(): Boolean = isLarge()

    @JvmStatic
    fun isExtraLargeScreen(): Boolean = sizeClass == Configuration.SCREENLAYOUT_SIZE_XLARGE

    /** A tablet has at least 600 dp on its shorter side. */
    @JvmStatic
    fun isTablet(): Boolean = configuration.smallestScreenWidthDp >= 600

    /** The window is at least 600 dp wide in the current orientation. */
    @JvmStatic
    fun isWide(): Boolean = configuration.screenWidthDp >= 600

    val isWideLayout: Boolean
        get() = isWide()

    val isCompactLayout: Boolean
        get() = !isWide()

    /** The window is at least 840 dp wide. */
    @JvmStatic
    fun isLargeLayout(): Boolean = configuration.screenWidthDp >= 840

    /** This build runs on a phone or tablet. */
    const val isMobile = true

    const val platform = "android"

    val sdkVersion: Int
        get() = Build.VERSION.SDK_INT

    /** Screen size in pixels, in the current orientation. */
    val screenWidth: Int
        get() = AppContext.getContext().resources.displayMetrics.widthPixels

    val screenHeight: Int
        get() = AppContext.getContext().resources.displayMetrics.heightPixels

    /** Graphics options follow what the device's GPU is detected to handle. */
    const val isAutoDetectEnabled = true

    /** The device's developer options are switched on. */
    @JvmStatic
    fun isDeveloperMode(): Boolean =
        Settings.Global.getInt(AppContext.getContext().contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0

    /** The version name, e.g. "2.31.3". */
    @JvmStatic
    fun getBuild(): String = AppSettings.FeatureFlags.getVersionName() ?: ""

    /** The version code, as text. */
    @JvmStatic
    fun getVersion(): String = AppSettings.FeatureFlags.getVersionCode().toString()

    @JvmStatic
    fun isGeoLocationSupported(): Boolean =
        AppContext.getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    /** Touches on the location search's root count as outside the search view in landscape. */
    @JvmField
    var isOutsideTouchEnabled = false

    /** Touches on the location search's root always count as outside the search view. */
    @JvmField
    var isOutsideTouchAlways = false
}
