package app.landscape.city

/**
 * The bridge over the river; its lamps burn while the sky is dark.
 */
class BridgePart : CityLightsPart("bridge_mc")
