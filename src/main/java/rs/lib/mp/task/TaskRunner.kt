package rs.lib.mp.task

/**
 * Runs the tasks added to it and finishes when they are all done (at once when there are none).
 */
open class TaskRunner : TaskBase()
