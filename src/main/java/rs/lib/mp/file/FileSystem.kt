package rs.lib.mp.file

import rs.lib.mp.task.Task2

/**
 * File work runs on the thread of the task that does it: a task starting file work checks it is
 * on its own thread.
 */
object FileSystem {
    fun onTaskStart(task: Task2) {
        task.threadController?.checkThread()
    }
}
