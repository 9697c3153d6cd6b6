package rs.lib.mp.task

/**
 * A task with no work of its own: its owner finishes it (done, errorFinish) when what it stands
 * for has happened.
 */
open class ManualTask : Task2()
