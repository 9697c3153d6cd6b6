package app.model

import app.physics.ActivityHandler
import rs.lib.mp.event.Signal

/**
 * Runs the small games (surprises such as the ball game) that are played over the window's
 * landscape: it holds the game being played, one at a time. The host's own controller adds what
 * its platform needs.
 */
open class GameController(val window: AppWindow) {
    private var activity: ActivityHandler? = null

    var isDisposed = false
        private set

    /** Dispatched when a game starts or ends. */
    val changeEvent = Signal<Any?>()

    /**
     * The game being played, null while none runs.
     */
    fun getActivity(): ActivityHandler? = activity

    fun setActivity(value: ActivityHandler?) {
        if (activity === value) return
        activity = value
        changeEvent.dispatch(null)
    }

    /** True while a game is being played over the landscape. */
    fun isBusy(): Boolean = activity != null

    open fun dispose() {
        activity = null
        isDisposed = true
        changeEvent.clear()
    }
}
