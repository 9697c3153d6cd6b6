package yo.lib.mp.model.location

/**
 * A place on the earth in degrees; elevation in meters, NaN when unknown.
 */
class EarthPosition(val latitude: Double, val longitude: Double, val elevation: Float = Float.NaN)
