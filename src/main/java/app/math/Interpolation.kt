package app.math

/**
 * Scalar steps and blends of the shader kind.
 */
object Interpolation {
    /** Where x lies from edge0 to edge1, clamped to 0..1. */
    fun linearStep(x: Float, edge0: Float, edge1: Float): Float = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)

    /** Hermite ease of t in 0..1: 3t^2 - 2t^3, so 0.5 stays 0.5. */
    fun smoothStep(t: Float): Float = t * t * (3f - 2f * t)

    fun mix(a: Float, b: Float, t: Float): Float = a + (b - a) * t
}
