package ads

/**
 * Told what happens to a full-screen ad while it is shown. Every callback is an empty default.
 */
abstract class InterstitialCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adErrorCode: Int) {}
    open fun onUserEarnedReward() {}
}
