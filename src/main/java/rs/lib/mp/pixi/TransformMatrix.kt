package rs.lib.mp.pixi

/**
 * 3x3 affine transforms as the renderer keeps them: nine floats, row by row, so that
 * x' = m[0]*x + m[1]*y + m[2] and y' = m[3]*x + m[4]*y + m[5].
 */
object TransformMatrix {
    fun create(): FloatArray {
        val m = FloatArray(9)
        setIdentity(m)
        return m
    }

    fun setIdentity(m: FloatArray) {
        m.fill(0f)
        m[0] = 1f
        m[4] = 1f
        m[8] = 1f
    }

    fun reset(m: FloatArray) = setIdentity(m)

    // The operations below apply after what m already does (m becomes op * m).

    fun scale(m: FloatArray, sx: Float, sy: Float) {
        for (i in 0..2) {
            m[i] *= sx
            m[3 + i] *= sy
        }
    }

    fun translate(m: FloatArray, tx: Float, ty: Float) {
        m[2] += tx
        m[5] += ty
    }

    /**
     * Rotates by the angle whose sine and cosine are given.
     */
    fun rotate(m: FloatArray, sin: Float, cos: Float) {
        for (i in 0..2) {
            val a = m[i]
            val b = m[3 + i]
            m[i] = cos * a - sin * b
            m[3 + i] = sin * a + cos * b
        }
    }
}
