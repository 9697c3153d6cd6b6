package app.math

import particles.Vector2

/**
 * Scalar steps and blends of the shader kind.
 */
object Interpolation {
    /** Where x lies from edge0 to edge1, clamped to 0..1. */
    fun linearStep(x: Float, edge0: Float, edge1: Float): Float = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)

    /** Hermite ease of t in 0..1: 3t^2 - 2t^3, so 0.5 stays 0.5. */
    fun smoothStep(t: Float): Float = t * t * (3f - 2f * t)

    fun mix(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    fun lerp(a: Float, b: Float, t: Float): Float = mix(a, b, t)

    fun clamp(v: Float, min: Float, max: Float): Float = v.coerceIn(min, max)

    /** Where t lies from start to end, clamped to 0..1 and squared. */
    fun squareProgress(t: Float, start: Float, end: Float): Float = linearStep(t, start, end).let { it * it }

    /**
     * The cubic easing curve from (0, 0) to (1, 1) with control points p1 and p2, as CSS's
     * cubic-bezier: its y where its x is t (t clamped to 0..1).
     */
    fun bezier(p1: Vector2, p2: Vector2, t: Float): Float {
        val x = t.coerceIn(0f, 1f)
        fun at(a: Float, b: Float, u: Float): Float {
            val v = 1f - u
            return 3f * v * v * u * a + 3f * v * u * u * b + u * u * u
        }
        // x(u) rises from 0 to 1 for control x in 0..1, so bisection finds u.
        var lo = 0f
        var hi = 1f
        repeat(24) {
            val mid = (lo + hi) / 2f
            if (at(p1.x, p2.x, mid) < x) lo = mid else hi = mid
        }
        return at(p1.y, p2.y, (lo + hi) / 2f)
    }
}
