/*
 * Returns the elapsed fraction unchanged, so the value changes at constant speed.
 */
package animator

class LinearInterpolator : TimeInterpolator {
    override fun getInterpolation(input: Float): Float = input
}
