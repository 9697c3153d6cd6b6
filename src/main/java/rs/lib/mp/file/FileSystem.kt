package rs.lib.mp.file

import rs.lib.mp.task.Task2

/**
 * File work runs on the thread of the task that does it: a task starting file work checks it is
 * on its own thread.
 */
object FileSystem {
    /**
     * The task that brings the file system's index up to date before files are added, for file
     * systems that keep one; this one keeps none.
     */
    fun createIndexTask(): Task2? = null

    fun onTaskStart(task: Task2) {
        task.threadController?.checkThread()
    }
}
