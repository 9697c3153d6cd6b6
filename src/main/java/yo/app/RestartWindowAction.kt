package yo.app

internal class RestartWindowAction(private val activity: MainActivity2) : () -> Unit {
    override fun invoke() {
        // Once the activity is disposed the window session is gone, so skip.
        if (activity.disposedSignal()) {
            return
        }
        activity.window.session.controller.getState().restarter.restart()
    }
}
