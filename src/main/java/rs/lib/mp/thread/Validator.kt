package rs.lib.mp.thread

import app.bridge.Callback2

/**
 * Deferred validation on the thread that creates it: invalidate asks for one run of the callback
 * later on that thread, however often it is called before; validate runs a pending request now.
 */
class Validator(private val callback: Callback2, private val name: String) {
    private val threadController = checkNotNull(ThreadRegistry.current()) { "no thread controller for $name" }
    private var pending = false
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
