package buildinfo

import app.bridge.BuildFlags

/**
 * The build's flags in the form that generated build configs give them.
 */
object BuildConfig {
    /** A debug build: the app's own debug switch, set at start-up. */
    val DEBUG: Boolean
        get() = BuildFlags.debug
}
