package rs.lib.mp.gl.display

/**
 * A shadow drawn under text: offset from the text, colour (0xRRGGBB) and alpha.
 */
class DropShadow(var offsetX: Float = 0f, var offsetY: Float = 0f, var color: Int = 0, var alpha: Float = 1f)
