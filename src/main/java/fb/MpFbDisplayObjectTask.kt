package fb

import resource.ResourceLocator
import rs.lib.mp.RsError
import rs.lib.mp.file.BinaryFileTask
import rs.lib.mp.file.BinaryFileTasks
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase

/**
 * Reads a sprite tree's description file (a FlatBuffers buffer whose root is a display object
 * table) and decodes it into [result], an [MpFbDisplayObject].
 */
class MpFbDisplayObjectTask(private val locator: ResourceLocator, rootType: String) : TaskBase() {
    var result: Any? = null
        private set

    init {
        name = "MpFbDisplayObjectTask, type=$rootType, path=${locator.path}"
    }

    override fun doInit() {
        add(BinaryFileTasks.create(locator.path))
    }

    override fun doChildFinish(childTask: Task2) {
        if (!childTask.isSuccess) return
        val data = (childTask as BinaryFileTask).data
        try {
            result = MpFbReader(data).readRoot()
        } catch (e: IndexOutOfBoundsException) {
            errorFinish(RsError(e, "broken sprite tree file, path=" + locator.path))
        }
    }
}
