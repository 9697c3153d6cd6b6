package rs.lib.mp.color

/**
 * Colour transforms as float arrays of 8: multipliers r, g, b, a, then offsets r, g, b, a
 * (offsets in 0..1); a colour c becomes c * multiplier + offset.
 */
object ColorTransform {
    @JvmStatic
    fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /**
     * Writes into out the transform that applies ct first, then parent; out may be ct or parent.
     */
    @JvmStatic
    fun concat(ct: FloatArray, parent: FloatArray, out: FloatArray): FloatArray {
        for (i in 0..3) {
            val m = ct[i] * parent[i]
            val o = ct[i + 4] * parent[i] + parent[i + 4]
            out[i] = m
            out[i + 4] = o
        }
        return out
    }

    @JvmStatic
    fun copy(from: FloatArray, to: FloatArray) {
        from.copyInto(to, 0, 0, 8)
    }

    /**
     * Applies light to ct in place (ct first, then light).
     */
    @JvmStatic
    fun multiply(ct: FloatArray, light: FloatArray) {
        concat(ct, light, ct)
    }

    /**
     * Makes ct paint a flat colour: zero rgb multipliers with the colour as offsets, and the
     * alpha multiplier.
     */
    @JvmStatic
    @JvmOverloads
    fun setColor(ct: FloatArray, rgb: Int, alpha: Float = 1f) {
        ct[0] = 0f
        ct[1] = 0f
        ct[2] = 0f
        ct[3] = alpha
        ct[4] = (rgb shr 16 and 0xff) / 255f
        ct[5] = (rgb shr 8 and 0xff) / 255f
        ct[6] = (rgb and 0xff) / 255f
        ct[7] = 0f
    }

    /**
     * Blends the colour into ct by amount (0 keeps the current colour, 1 paints it flat).
     */
    @JvmStatic
    @JvmOverloads
    fun tint(ct: FloatArray, rgb: Int, amount: Float = 1f) {
        val k = 1f - amount
        ct[0] *= k
        ct[1] *= k
        ct[2] *= k
        ct[4] = ct[4] * k + (rgb shr 16 and 0xff) / 255f * amount
        ct[5] = ct[5] * k + (rgb shr 8 and 0xff) / 255f * amount
        ct[6] = ct[6] * k + (rgb and 0xff) / 255f * amount
    }

    /**
     * Fills ct to multiply by rgb with the alpha multiplier, then blends in tint (argb) by the
     * tint's own alpha; a tint of 0 leaves the plain multiply.
     */
    @JvmStatic
    @JvmOverloads
    fun applyTint(ct: FloatArray, rgb: Int, tint: Int, alpha: Float = 1f) {
        ct[0] = (rgb shr 16 and 0xff) / 255f
        ct[1] = (rgb shr 8 and 0xff) / 255f
        ct[2] = (rgb and 0xff) / 255f
        ct[3] = alpha
        ct[4] = 0f
        ct[5] = 0f
        ct[6] = 0f
        ct[7] = 0f
        if (tint != 0) tint(ct, tint and 0xffffff, (tint ushr 24 and 0xff) / 255f)
    }

    /**
     * Fills ct to multiply by the mix of the rgb colours c1 and c2 (phase 0 gives c1, 1 gives c2).
     */
    @JvmStatic
    fun mix(ct: FloatArray, c1: Int, c2: Int, phase: Float) = applyTint(ct, ColorUtil.mix(c1, c2, phase), 0)

    /**
     * Writes the rgb colour's channels, in 0..1, into the first three entries of out.
     */
    @JvmStatic
    fun fillRgb(out: FloatArray, rgb: Int) {
        out[0] = (rgb shr 16 and 0xff) / 255f
        out[1] = (rgb shr 8 and 0xff) / 255f
        out[2] = (rgb and 0xff) / 255f
    }

    /**
     * Fills out with the rgb colour's r, g, b (0..1) and the alpha.
     */
    @JvmStatic
    fun fromColor(out: FloatArray, rgb: Int, alpha: Float) {
        fillRgb(out, rgb)
        out[3] = alpha
    }

    /**
     * Scales ct's colour (multipliers and offsets) by brightness; alpha stays.
     */
    @JvmStatic
    fun applyBrightness(ct: FloatArray, brightness: Float) {
        for (i in 0..2) {
            ct[i] *= brightness
            ct[i + 4] *= brightness
        }
    }
}
