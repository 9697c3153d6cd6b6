package core

import app.bridge.BuildFlags

/**
 * Switches for trying features out; they follow the build flags or stay off.
 */
object DebugFlags {
    val debug: Boolean
        get() = BuildFlags.debug

    val isDebug: Boolean
        get() = BuildFlags.debug

    val DEBUG: Boolean
        get() = BuildFlags.debug

    val isBeta: Boolean
        get() = BuildFlags.beta

    @JvmField
    var verbose = false

    @JvmField
    var logSchedule = false

    @JvmField
    var allowTests = false

    @JvmField
    var isDevelopment = false

    @JvmField
    var dcEnabled = false

    @JvmField
    var failOnWakeLock = false

    @JvmField
    var forceManStreet = false
}
