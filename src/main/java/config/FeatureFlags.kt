package config

import android.content.pm.PackageManager
import android.content.res.Configuration
import core.AppContext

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

    @JvmStatic
    fun isGeoLocationSupported(): Boolean =
        AppContext.getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)
}
