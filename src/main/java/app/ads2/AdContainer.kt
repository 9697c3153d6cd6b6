package app.ads2

/**
 * Where an ad network adapter places its ad; the ad stand-ins place nothing.
 */
interface AdContainer
