package app.config

/**
 * While locked, the download tasks fail at once instead of going to the network.
 */
object InternetAccessLocked {
    var locked = false
}
