package yo.lib.mp.model

/**
 * Stand-in for the ad side of the model: the ad owners and the consent controller that the host
 * hands in; no ad network is reached.
 */
class YoAdvertising {
    /** The consent controller of the ad networks, set by the host. */
    @JvmField
    var gdprController: Any? = null

    @JvmField
    var rewardedVideoOwner: Any? = null

    @JvmField
    var interstitialOwner: Any? = null

    @JvmField
    var nativeSplashOwner: Any? = null

    /** Ads come from AdMob (or Huawei's network), never from myTarget. */
    val toUseMyTargetNetwork: Boolean
        get() = false

    /**
     * The ad unit that [network] is asked for in place of [unitId]: while testing, the network's
     * test banner unit.
     */
    fun resolveUnitId(network: String, unitId: String): String {
        if (!IS_TESTING) return unitId
        return when (network) {
            "admob" -> "ca-app-pub-3940256099942544/6300978111"
            else -> unitId
        }
    }

    companion object {
        /** Test ad units are asked for, never live ones. */
        const val IS_TESTING = true
    }
}
