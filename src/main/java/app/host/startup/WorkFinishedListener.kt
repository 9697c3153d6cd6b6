package app.host.startup

import app.bridge.ErrorReporter
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent

/**
 * Hears the end of each options save task that AppContext watches: a failed save is reported, a
 * cancelled one only logged. The watcher itself keeps the task until it ends.
 */
class WorkFinishedListener(private val host: AppContext) : EventListener<Event> {
    override fun onEvent(e: Event) {
        val task = (e as? TaskEvent)?.task ?: return
        val error = task.error
        when {
            error != null -> ErrorReporter.report(IllegalStateException("Save task failed, task=$task, error=$error"))
            task.isCancelled -> Logger.log("Host", "save task cancelled, task=%s", task)
            else -> Logger.log("Host", "save task finished, task=%s, paused=%b", task, host.isPaused)
        }
    }
}
