package yo.lib.gl.town.car

/**
 * Where a decoration sits on the hippie bus, in vector units, and its scale.
 */
class HippoDecorationPlate(val x: Float, val y: Float, val scale: Float)
