package app.ads2

/**
 * Targeting options of a native ad load; the defaults ask for nothing special.
 */
open class AdTargeting
