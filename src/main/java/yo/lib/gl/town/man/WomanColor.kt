package yo.lib.gl.town.man

/**
 * Colour palettes for women's clothes; parts are drawn light and tinted with these.
 */
object WomanColor {
    @JvmField
    val DRESS = intArrayOf(0xaa2233, 0x2244aa, 0x226644, 0xdd8833, 0x883388, 0xeeeeee, 0x333333, 0xcc6677)

    @JvmField
    val SKIRT = intArrayOf(0x222222, 0x333344, 0x5a3c22, 0x2a3a5a, 0x552233)

    @JvmField
    val BOOT = intArrayOf(0x111111, 0x3a2a1a, 0x5a3c22)

    @JvmField
    val UMBRELLA = intArrayOf(0xcc2233, 0x2255cc, 0xee9922, 0x8833aa, 0x22aa66, 0xee66aa)
}
