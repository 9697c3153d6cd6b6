package splash

import android.view.View

/** Fades a loading overlay view out over [duration] ms, then hides it. */
class SplashOverlay(private val view: View) {
    private var duration = 300L

    fun setDuration(ms: Long) {
        duration = ms
    }

    fun start() {
        view.animate().alpha(0f).setDuration(duration).withEndAction { view.visibility = View.GONE }.start()
    }
}
