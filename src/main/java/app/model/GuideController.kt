package app.model

/**
 * Runs the guides (tutorials and feature tips) over the window. The window holds one; the app's
 * startup guide controller builds its chain of guides on it.
 */
open class GuideController(val window: AppWindow) {
    var isDisposed = false
        private set

    open fun start() {
    }

    open fun dispose() {
        isDisposed = true
    }
}
