package ads

/**
 * Told how the load of a full-screen ad ended. Every callback is an empty default.
 */
abstract class InterstitialLoadCallback {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adErrorCode: Int) {}
}
