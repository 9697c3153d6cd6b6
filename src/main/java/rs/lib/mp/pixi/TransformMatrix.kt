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
}
