package rs.lib.mp.file

import rs.lib.mp.task.Task2

object Logger {
    @JvmField
    val tasks = ZipTasks()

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
