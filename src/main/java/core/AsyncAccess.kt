package core

import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2

/**
 * Access to something that becomes usable once its load task has finished: the task is started
 * on the first request, and every request is answered once it has finished.
 */
class AsyncAccess(val task: Task2) {
    val isReady: Boolean
        get() = task.isFinished

    /** Runs [callback] at once when the task has finished, else when it finishes. */
    fun whenReady(callback: Runnable) {
        if (task.isFinished) {
            callback.run()
            return
        }
        task.onFinishSignal.addOnce(object : EventListener<rs.lib.mp.event.Event> {
            override fun onEvent(e: rs.lib.mp.event.Event) {
                callback.run()
            }
        })
        if (!task.isStarted) {
            task.start()
        }
    }

    /** Starts the load task if nothing has started it yet. */
    fun refresh() {
        if (!task.isStarted) task.start()
    }
}
