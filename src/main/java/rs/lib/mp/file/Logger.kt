package rs.lib.mp.file

import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.event.Event

object Logger {
    @JvmField
    val tasks = ZipTasks()

    /**
     * Writes the task's outcome to the app's log when it finishes.
     */
    @JvmStatic
    fun track(task: Task2) {
        task.onFinishSignal.addOnce(object : EventListener<Event> {
            override fun onEvent(e: Event) {
                val outcome = when {
                    task.isCancelled -> "cancelled"
                    task.error != null -> "error=" + task.error
                    else -> "success"
                }
                core.Logger.log("task finished, $task, $outcome")
            }
        })
    }

    /**
     * Remembers the zip download started last, so that a new one can follow it.
     */
    class ZipTasks {
        private var last: Task2? = null

        fun onZipTaskStart(task: Task2) {
            last = task
        }

        fun findPrecedingTask(): Task2? = last?.takeIf { !it.isFinished }
    }
}
