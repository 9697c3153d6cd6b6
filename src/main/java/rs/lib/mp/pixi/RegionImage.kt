package rs.lib.mp.pixi

/**
 * A rectangle of a texture, in texture pixels; without a rectangle, the whole texture.
 */
class RegionImage(val baseTexture: PixiTexture, private val rect: Rect2? = null) {
    val region: Rect2
        get() = rect ?: Rect2(0f, 0f, baseTexture.width.toFloat(), baseTexture.height.toFloat())

    /** The same rectangle, under the name that nine-slice code reads. */
    val frame: Rect2
        get() = region
}
