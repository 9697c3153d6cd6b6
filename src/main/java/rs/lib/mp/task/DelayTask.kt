package rs.lib.mp.task

import app.bridge.Callback2

/**
 * Waits delayMs after its start, then starts the task and finishes as it finishes.
 */
class DelayTask(private val delayMs: Long, private val task: Task2) : Task2() {
    private val startTask = Callback2 {
        if (!isFinished) task.start()
    }

    init {
        task.onFinishSignal.addOnceLambda { finishLike(task) }
    }

    override fun doStart() {
        checkNotNull(threadController).scheduleDelayed(startTask, delayMs)
    }

    override fun doCancel() {
        threadController?.cancel(startTask)
        if (task.isStarted) task.cancel()
    }
}
