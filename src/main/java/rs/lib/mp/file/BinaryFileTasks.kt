package rs.lib.mp.file

/**
 * Creates the task that reads an asset file into memory.
 */
object BinaryFileTasks {
    @JvmStatic
    fun create(path: String): BinaryFileTask = AssetFileLoadTask(path)
}
