package app.landscape.city

/**
 * The city blocks; their windows are lit while the sky is dark.
 */
class HousesPart : CityLightsPart("houses_mc")
