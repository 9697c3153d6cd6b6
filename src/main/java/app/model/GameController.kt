package app.model

import app.physics.ActivityHandler

/**
 * Runs the small games (surprises such as the ball game) that are played over the window's
 * landscape: it holds the game being played, one at a time. The host's own controller adds what
 * its platform needs.
 */
open class GameController(val window: AppWindow) {
    private var activity: ActivityHandler? = null

    var isDisposed = false
        private set

    /**
     * The game being played, null while none runs.
     */
    fun getActivity(): ActivityHandler? = activity

    fun setActivity(value: ActivityHandler?) {
        activity = value
    }

    open fun dispose() {
        activity = null
        isDisposed = true
    }
}
