package rs.lib.mp.file

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2

/**
 * Keeps the cached file downloads one at a time: a download registers itself when it starts, and
 * the next one waits for it through [pendingTask] before it starts its own.
 */
object FileCache {
    private var last: Task2? = null

    /** Records [task] as the download running now. */
    @JvmStatic
    fun register(task: Task2) {
        last = task
    }

    /**
     * A new task that finishes with success when the download registered last finishes, or null
     * when none is running.
     */
    @JvmStatic
    fun pendingTask(): Task2? {
        val running = last?.takeIf { !it.isFinished } ?: return null
        return FollowTask(running)
    }

    private class FollowTask(private val task: Task2) : Task2() {
        private val finishListener = EventListener<Event> { if (!isFinished) done() }

        init {
            name = "FileCache.pendingTask, after=$task"
        }

        override fun doStart() {
            if (task.isFinished) {
                done()
                return
            }
            task.onFinishSignal.addOnce(finishListener)
        }

        override fun doCancel() {
            task.onFinishSignal.remove(finishListener)
        }
    }
}
