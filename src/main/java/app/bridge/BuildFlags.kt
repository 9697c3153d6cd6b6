/*
 * Holds process-wide switches as plain mutable fields, which @JvmField exposes to Java as static
 * fields that callers read and assign directly, with no locking or change notice. Most start
 * false; seasonOverrideEnabled and skyEnabled start true, and a few carry numbers or text. The
 * read-only properties at the end have no storage of their own: each is worked out on every read
 * from debug, beta, test, isLogging, verboseLogs or timeDivisor, so assigning one of those changes
 * all of its aliases at once.
 */
package app.bridge

import base.PlatformLog

/**
 * Build and debug switches. debug, beta, test, checksEnabled and isLogging are set at start-up;
 * the others keep the values of a normal build.
 */
object BuildFlags {
    @JvmField
    var adsDebug = false

    @JvmField
    var adsFlag = false

    @JvmField
    var advancedEnabled = false

    @JvmField
    var beta = false

    @JvmField
    var checksEnabled = false

    @JvmField
    var debug = false

    @JvmField
    var debugMenu = false

    @JvmField
    var debugToast = false

    @JvmField
    var disableAds = false

    @JvmField
    var disableCrossPromo = false

    @JvmField
    var disableParallax = false

    @JvmField
    var disableWeatherAutoUpdate = false

    @JvmField
    var editorMode = false

    @JvmField
    var enableMediaCapture = false

    @JvmField
    var fastTimers = false

    /**
     * Length of one frame at the engine's 60 frames a second.
     */
    @JvmField
    var msPerFrame = 1000f / 60f

    @JvmField
    var fixedLandscape = false

    @JvmField
    var headless = false

    @JvmField
    var ignoreTrafficSide = false

    @JvmField
    var interactive = false

    @JvmField
    var isDemo = false

    @JvmField
    var isDemoMode = false

    @JvmField
    var isDevBuild = false

    @JvmField
    var isFake = false

    @JvmField
    var isFreeBuild = false

    @JvmField
    var isFreeVersion = false

    @JvmField
    var isLargeTopInset = false

    @JvmField
    var isLite = false

    @JvmField
    var isLogging = false

    @JvmField
    var isPlayStore = false

    @JvmField
    var isPromo = false

    @JvmField
    var isQuickScaleSupported = false

    @JvmField
    var isRewardedVideoDisabled = false

    @JvmField
    var isScreenSaver = false

    @JvmField
    var isScreenshotMode = false

    @JvmField
    var isServerSwitchEnabled = false

    @JvmField
    var isSignInEnabled = false

    @JvmField
    var isStrict = false

    /**
     * Assigning this field fires nothing by itself; listeners of onTvChange learn of a change only
     * when the assigning code also emits the signal.
     */
    @JvmField
    var isTv = false

    /** Fired with the new value by the code that changes [isTv]. */
    @JvmField
    val onTvChange = rs.lib.mp.event.Signal<Boolean?>()

    @JvmField
    var isUiTest = false

    @JvmField
    var isWallpaper = false

    @JvmField
    var keepLaneDirection = false

    @JvmField
    var lighthouseStatic = false

    @JvmField
    var liveUpdates = false

    @JvmField
    var logViews = false

    @JvmField
    var preloadEnabled = false

    /**
     * One of the two switches that start true instead of false.
     */
    @JvmField
    var seasonOverrideEnabled = true

    @JvmField
    var showClientId = false

    @JvmField
    var showGeoNameId = false

    @JvmField
    var showRainToast = false

    @JvmField
    var showTemperatureToast = false

    @JvmField
    var showZoomToast = false

    @JvmField
    var skipBlinking = false

    /**
     * Starts true like seasonOverrideEnabled; a debug setup has to set it false to turn the sky
     * off.
     */
    @JvmField
    var skyEnabled = true

    @JvmField
    var staticLandscape = false

    @JvmField
    var staticSky = false

    @JvmField
    var statsEnabled = false

    @JvmField
    var storeShots = false

    @JvmField
    var strictChecks = false

    @JvmField
    var test = false

    @JvmField
    var verboseLogs = false

    @JvmField
    var verifyManifests = false

    @JvmField
    var videoCapture = false

    /**
     * Copied from PlatformLog.TAG once, when the object is first touched; a later change of that
     * tag does not reach this field.
     */
    @JvmField
    var logTag = PlatformLog.TAG

    /** Divides animation speeds; above 1 slows them down for debugging. */
    @JvmField
    var timeScale = 1f

    /**
     * Separate from timeScale: timeFactor, slowdown and speedUnit below return only this value, so
     * setting timeScale leaves them at their old value.
     */
    @JvmField
    var timeDivisor = 1f

    /** The time divisor under the names that the landscape parts read. */
    val timeFactor: Float get() = timeDivisor
    /**
     * Same value as timeFactor, read again on each call; it cannot be assigned.
     */
    val slowdown: Float get() = timeDivisor
    val speedUnit: Float get() = timeDivisor

    /**
     * A Long counter that starts at 0; nothing in this object changes it.
     */
    @JvmField
    var pendingLoadCount = 0L

    /**
     * This and the three aliases below all return debug as it is at the moment of reading.
     */
    val isDebug: Boolean
        get() = debug

    val DEBUG: Boolean
        get() = debug

    val Debug: Boolean
        get() = debug

    val debugBuild: Boolean
        get() = debug

    val isBeta: Boolean
        get() = beta

    /**
     * This and the three aliases below all return test.
     */
    val testMode: Boolean
        get() = test

    val isTestMode: Boolean
        get() = test

    val TESTING: Boolean
        get() = test

    val isTestBuild: Boolean
        get() = test

    /**
     * Both logging and isLogEnabled return isLogging.
     */
    val logging: Boolean
        get() = isLogging

    val isLogEnabled: Boolean
        get() = isLogging

    val verbose: Boolean
        get() = verboseLogs
}
