package app.common

/**
 * A part of the app that can be switched off as a whole, such as the ad system.
 */
interface Component {
    /** True while the component works. */
    val isEnabled: Boolean

    /** True when the user owns the ad-free app, so the component shows no ads. */
    val isAdFree: Boolean
}
