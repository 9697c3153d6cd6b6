package rs.lib.mp.task

import rs.lib.mp.thread.ThreadController

/**
 * Builds its task on the given thread when started, runs it there, and finishes as it finishes;
 * cancelling cancels the built task on its thread.
 */
class BuilderTask(private val buildThread: ThreadController, private val builder: TaskBuilder) : Task2() {
    /** The built task, once started. */
    var task: Task2? = null
        private set

    override fun doStart() {
        buildThread.post {
            if (isFinished) return@post
            val task = builder.build()
            this.task = task
            task.onFinishSignal.addOnceLambda { finishLike(task) }
            task.start()
        }
    }

    override fun doCancel() {
        buildThread.post {
            task?.cancel()
        }
    }
}
