/*
 * Callbacks of an animation's life, each an empty default to override as needed.
 */
package animator

interface AnimationListener {
    fun onAnimationStart(animation: AnimationEvent) {}

    fun onAnimationEnd(animation: AnimationEvent) {}

    fun onAnimationCancel(animation: AnimationEvent) {}

    fun onAnimationRepeat(animation: AnimationEvent) {}
}
