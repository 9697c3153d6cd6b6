package rs.lib.mp.task

import app.bridge.Callback2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Starts the task (unless it already runs) and finishes as it finishes, but after timeoutMs at the
 * latest: then timedOut is set and this task finishes with success while the task goes on.
 */
class TimeoutTask(private val timeoutMs: Long, private val task: Task2) : Task2() {
    @JvmField
    var timedOut = false

    private val timeout = Callback2 {
        if (!isFinished) {
            timedOut = true
            done()
        }
    }

    private val taskFinish = EventListener<Event> { onTaskFinish() }

    private fun onTaskFinish() {
        if (isFinished) return
        threadController?.cancel(timeout)
        finishLike(task)
    }

    override fun doStart() {
        if (task.isFinished) {
            onTaskFinish()
            return
        }
        task.onFinishSignal.addOnce(taskFinish)
        if (!task.isStarted) task.start()
        if (isFinished) return
        if (timeoutMs == 0L) {
            timeout.run()
            return
        }
        checkNotNull(threadController).scheduleDelayed(timeout, timeoutMs)
    }

    override fun doCancel() {
        threadController?.cancel(timeout)
        task.onFinishSignal.remove(taskFinish)
        task.cancel()
    }
}
