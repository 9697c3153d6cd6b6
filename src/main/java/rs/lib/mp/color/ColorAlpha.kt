package rs.lib.mp.color

/**
 * A 0xRRGGBB colour with a separate alpha (0..1).
 */
class ColorAlpha {
    @JvmField
    var color = 0
    @JvmField
    var alpha = 1f
}
