package rs.lib.mp.file

/**
 * Creates the task that reads an asset file into memory; a path starting "raw:" names one of the
 * app's raw resources instead ([RawResourceFileTask]), and an absolute path a file of the device
 * ([LocalFileLoadTask]).
 */
object BinaryFileTasks {
    @JvmStatic
    fun create(path: String): BinaryFileTask =
        if (path.startsWith(RawResourceFileTask.SCHEME)) RawResourceFileTask(path)
        else if (path.startsWith("/")) LocalFileLoadTask(path)
        else AssetFileLoadTask(path)
}
