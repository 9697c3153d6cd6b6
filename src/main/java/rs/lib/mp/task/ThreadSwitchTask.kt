package rs.lib.mp.task

/**
 * Runs a task that belongs to another thread: starts (and cancels) it on that task's thread, and
 * finishes as it finishes, on this task's own thread.
 */
class ThreadSwitchTask(private val task: Task2, name: String) : Task2() {
    init {
        this.name = name
        task.onFinishSignal.addOnceLambda { finishLike(task) }
    }

    override fun doStart() {
        onTaskThread { task.start() }
    }

    override fun doCancel() {
        onTaskThread { task.cancel() }
    }

    private fun onTaskThread(action: () -> Unit) {
        val controller = task.threadController
        if (controller == null || controller.isCurrentThread()) {
            action()
            return
        }
        controller.post { action() }
    }
}
