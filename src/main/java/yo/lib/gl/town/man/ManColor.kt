package yo.lib.gl.town.man

/**
 * Colour palettes for men's clothes, hair and skin. Parts are drawn light and tinted with these,
 * so 0xffffff leaves a part as drawn.
 */
object ManColor {
    /**
     * Skin tints; 0x555555 is the darkest tone, which the bodies pair with black hair.
     */
    @JvmField
    val SKIN = intArrayOf(0xffffff, 0xffffff, 0xf6e0d2, 0xe8c6ac, 0xc89878, 0x555555)

    @JvmField
    val HAIR = intArrayOf(0x222222, 0x3b2a1e, 0x5a3c22, 0x8a5a2b, 0xc8a060, 0xe8d8a0, 0x999999)

    @JvmField
    val COAT = intArrayOf(0x333344, 0x4a4a4a, 0x6b5440, 0x2f4f6f, 0x5c3030, 0x7a7a60, 0x20303a)

    @JvmField
    val PANTS = intArrayOf(0x222222, 0x333344, 0x4a4a4a, 0x2a3a5a, 0x5a4a3a)

    @JvmField
    val SCARF = intArrayOf(0xaa2222, 0x2244aa, 0xdddddd, 0x226622, 0xccaa33)

    @JvmField
    val BOW_TIE = intArrayOf(0x000000, 0xaa0000, 0x000066, 0x333333)

    @JvmField
    val BUSINESS_HAT = intArrayOf(0x222222, 0x333333, 0x4a3a2a, 0x555555)

    @JvmField
    val BUSINESS_SHOES = intArrayOf(0x111111, 0x222222, 0x3a2a1a, 0x4a3020)

    @JvmField
    val SNEAKERS = intArrayOf(0xeeeeee, 0x333333, 0x2244aa, 0xaa2222, 0x777777)

    @JvmField
    val SOCKS = intArrayOf(0xffffff, 0x222222, 0xaa2222, 0x2244aa)

    @JvmField
    val BASEBALL_CAP = intArrayOf(0xaa2222, 0x2244aa, 0x226622, 0xeeeeee, 0x222222)

    @JvmField
    val MILITARY = intArrayOf(0x4b5320, 0x556b2f, 0x3c4a2a)

    @JvmField
    val USHANKA = intArrayOf(0x3a2a1a, 0x555555, 0x222222, 0x6b5440)

    @JvmField
    val SUMMER_COSTUME = intArrayOf(0xf0ead6, 0xe8e0c8, 0xdcd0b0, 0xffffff)

    @JvmField
    val BUBBA_TSHIRT = intArrayOf(0xffffff, 0xeeeeee)

    @JvmField
    val BUBBA_STRIPES = intArrayOf(0x1a3a8a, 0x2244aa)

    @JvmField
    val UMBRELLA = intArrayOf(0x222222, 0x333344, 0x2f4f6f, 0x5c3030, 0x4a4a4a)
}
