/*
 * Callable that pauses the main activity's GL surface view.
 */
package yo.app

internal class PauseViewAction(private val activity: MainActivity2) : () -> Unit {
    override fun invoke() {
        activity.androidGlView.surfaceView.onPause()
    }
}
