package rs.lib.mp.file

import rs.lib.mp.task.Task2

/**
 * Task that writes text to the file at path.
 */
abstract class FileSaveTask(val path: String, val text: String) : Task2()
