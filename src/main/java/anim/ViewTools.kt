package anim

import android.view.View

/**
 * Small view animations.
 */
object ViewTools {
    private const val DURATION_MS = 300L

    /** Fades a shown view out and then removes it from the layout (GONE). */
    @JvmStatic
    fun hideWithAnimation(view: View) {
        if (view.visibility != View.VISIBLE) return
        view.animate().cancel()
        view.animate()
            .alpha(0f)
            .setDuration(DURATION_MS)
            .withEndAction {
                view.visibility = View.GONE
                view.alpha = 1f
            }
            .start()
    }
}
