/*
 * Carries a banner ad id alongside whatever FlagSet provides.
 */
package app.flags

class BannerAdConfig(val bannerAdId: String) : FlagSet()
