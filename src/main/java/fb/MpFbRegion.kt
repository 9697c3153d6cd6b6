package fb

/**
 * A rectangle of the atlas texture, in texture pixels.
 */
class MpFbRegion(val x: Float, val y: Float, val width: Float, val height: Float)
