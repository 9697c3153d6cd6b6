package rs.lib.mp.file

/**
 * Creates the disk tasks for a path: "assets://" and "cache://" prefixes read from the app's
 * assets and cache dir.
 */
object FileTasks {
    @JvmStatic
    fun createTextFileTask(path: String): TextFileTask = TextDiskLoadTask(path)

    @JvmStatic
    fun createFileWriteTask(path: String, text: String): FileSaveTask = TextSaveTask(path, text)
}
