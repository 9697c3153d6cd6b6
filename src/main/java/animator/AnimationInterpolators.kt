/*
 * Gives the default easing: slow at both ends, fastest midway.
 */
package animator

object AnimationInterpolators {
    @JvmStatic
    fun create(): TimeInterpolator = AccelerateDecelerateInterpolator()
}
