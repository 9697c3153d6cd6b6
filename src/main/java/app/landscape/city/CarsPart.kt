package app.landscape.city

/**
 * The traffic on the city road; the headlights shine while the sky is dark.
 */
class CarsPart : CityLightsPart("cars_mc")
