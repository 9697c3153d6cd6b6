package math

import java.util.Locale
import kotlin.math.PI

object FloatUtils {
    /**
     * Maps value from [a0, a1] onto [b0, b1], clamped to the ends, so 7.5 in 5..10 onto 0..2
     * gives 1, and anything above 10 gives 2. a0 may be above a1.
     */
    @JvmStatic
    fun map(value: Float, a0: Float, a1: Float, b0: Float, b1: Float): Float {
        var t = (value - a0) / (a1 - a0)
        if (t < 0f) t = 0f
        if (t > 1f) t = 1f
        return b0 + (b1 - b0) * t
    }

    @JvmStatic
    fun mapRange(value: Float, a0: Float, a1: Float, b0: Float, b1: Float): Float = map(value, a0, a1, b0, b1)

    @JvmStatic
    fun interpolate(value: Float, a0: Float, a1: Float, b0: Float, b1: Float): Float = map(value, a0, a1, b0, b1)

    /**
     * Rises from b0 at a0 to b1 at a1, holds b1 up to a2, and falls back to b0 at a3.
     */
    @JvmStatic
    fun mapRangePiecewise(value: Float, a0: Float, a1: Float, a2: Float, a3: Float, b0: Float, b1: Float): Float {
        return if (value < a2) map(value, a0, a1, b0, b1) else map(value, a2, a3, b1, b0)
    }

    /**
     * Equal values, or both NaN, count as equal.
     */
    @JvmStatic
    fun isEqual(a: Float, b: Float): Boolean = a == b || (a.isNaN() && b.isNaN())

    @JvmStatic
    fun isEqual(a: Int, b: Int): Boolean = a == b

    /**
     * Whether turning from [from] to [to] passes [angle] (radians); the turn goes down when
     * [reverse] is set, else up. The start itself is not passed, the end is.
     */
    @JvmStatic
    fun isAngleBetween(from: Float, to: Float, angle: Float, reverse: Boolean): Boolean {
        val sweep = if (reverse) normalize(from - to) else normalize(to - from)
        val d = if (reverse) normalize(from - angle) else normalize(angle - from)
        return d > 0f && d <= sweep
    }

    private fun normalize(angle: Float): Float {
        val full = (2 * PI).toFloat()
        val a = angle % full
        return if (a < 0f) a + full else a
    }

    /**
     * The value with [precision] decimals, for example 2.25 with precision 1 gives "2.3".
     */
    @JvmStatic
    fun format(value: Float, precision: Int): String = String.format(Locale.US, "%.${precision}f", value)
}
