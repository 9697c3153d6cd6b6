package animator

/**
 * Maps the elapsed fraction of an animation to the fraction of its value change.
 */
fun interface TimeInterpolator {
    fun getInterpolation(input: Float): Float
}
