package rs.lib.mp.color

/**
 * A 0xRRGGBB colour with a separate alpha (0..1).
 */
class ColorAlpha @JvmOverloads constructor(
    @JvmField var color: Int = 0,
    @JvmField var alpha: Float = 1f
)
