/*
 * Picks the larger or smaller of two ints or floats; extent takes the int max of the two sides.
 */
package math

object IntMath {
    @JvmStatic
    fun max(a: Int, b: Int): Int = if (a >= b) a else b

    @JvmStatic
    fun min(a: Int, b: Int): Int = if (a <= b) a else b

    /**
     * Math.max gives NaN when either float is NaN.
     */
    @JvmStatic
    fun max(a: Float, b: Float): Float = Math.max(a, b)

    @JvmStatic
    fun min(a: Float, b: Float): Float = Math.min(a, b)

    /**
     * The longer of the two sides.
     */
    @JvmStatic
    fun extent(width: Int, height: Int): Int = max(width, height)
}
