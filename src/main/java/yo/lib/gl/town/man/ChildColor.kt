package yo.lib.gl.town.man

/**
 * Colour palettes for children's clothes and hair; parts are drawn light and tinted with these.
 */
object ChildColor {
    @JvmField
    val HAIR = intArrayOf(0x3b2a1e, 0x5a3c22, 0x8a5a2b, 0xc8a060, 0xe8d8a0)

    @JvmField
    val COAT = intArrayOf(0xdd3333, 0x3366dd, 0x33aa55, 0xeecc33, 0xee7722, 0x9944cc)

    @JvmField
    val PANTS = intArrayOf(0x2a3a5a, 0x333333, 0x4a3a2a, 0x556b2f)
}
