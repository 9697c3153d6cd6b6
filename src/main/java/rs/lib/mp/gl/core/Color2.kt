package rs.lib.mp.gl.core

/**
 * An RGB colour as three floats in 0..1, for shader uniforms; multiply, scale and add give new
 * colours.
 */
class Color2(val r: Float, val g: Float, val b: Float) {
    constructor(gray: Float) : this(gray, gray, gray)

    /** From 0xRRGGBB (any alpha byte is ignored). */
    constructor(rgb: Int) : this(((rgb shr 16) and 0xff) / 255f, ((rgb shr 8) and 0xff) / 255f, (rgb and 0xff) / 255f)

    fun multiply(c: Color2) = Color2(r * c.r, g * c.g, b * c.b)

    fun scale(f: Float) = Color2(r * f, g * f, b * f)

    fun add(c: Color2) = Color2(r + c.r, g + c.g, b + c.b)
}
