package rs.lib.mp.thread

import app.bridge.Callback2

/**
 * Deferred validation on the thread that creates it: invalidate asks for one run of the callback
 * later on that thread, however often it is called before; validate runs a pending request now.
 */
class Validator @JvmOverloads constructor(
    private val callback: Callback2,
    private val name: String,
    private val threadController: ThreadController = checkNotNull(ThreadRegistry.current()) { "no thread controller for $name" }
) {
    private var pending = false
    private var requested = false
    private var disposed = false

    private val deferredRun = Callback2 { validate() }

    fun invalidate() {
        if (pending || disposed) return
        pending = true
        threadController.post(deferredRun)
    }

    fun validate() {
        if (!pending) return
        cancel()
        callback.run()
    }

    /**
     * Like invalidate, and the callback may ask with takeRequest whether it was requested.
     */
    fun request() {
        requested = true
        invalidate()
    }

    /**
     * True once after request(); the deferred run is then no longer needed.
     */
    fun takeRequest(): Boolean {
        val result = requested
        requested = false
        cancel()
        return result
    }

    /**
     * Runs the callback now, requested or not.
     */
    fun run() {
        callback.run()
    }

    fun cancel() {
        pending = false
        threadController.remove(deferredRun)
    }

    fun dispose() {
        cancel()
        disposed = true
    }

    override fun toString(): String = "Validator($name)"
}
