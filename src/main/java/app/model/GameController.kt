package app.model

/**
 * Runs the small games (surprises) that are played over the window's landscape. The window holds
 * one; the host's own controller adds what its platform needs.
 */
open class GameController(val window: AppWindow) {
    var isDisposed = false
        private set

    open fun dispose() {
        isDisposed = true
    }
}
