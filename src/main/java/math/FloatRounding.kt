/*
 * Rounds floats and doubles to whole numbers with Math.round, and floors a float with
 * kotlin.math.floor.
 */
package math

import kotlin.math.floor

/**
 * Rounds half up, so 2.5 gives 3 and -2.5 gives -2.
 */
object FloatRounding {
    @JvmStatic
    fun roundToInt(value: Float): Int = Math.round(value)

    @JvmStatic
    fun roundToInt(value: Double): Int = Math.round(value).toInt()

    @JvmStatic
    fun round(value: Float): Int = Math.round(value)

    @JvmStatic
    fun round(value: Double): Float = Math.round(value).toFloat()

    @JvmStatic
    fun roundToPixel(value: Float): Int = Math.round(value)

    /**
     * floor goes down, so -2.5 gives -3 here where roundToInt gives -2.
     */
    @JvmStatic
    fun floorToInt(value: Float): Int = floor(value).toInt()
}
