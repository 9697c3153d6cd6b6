package loading

import armature.MpFbArmature
import resource.ResourceLocator
import rs.lib.mp.RsError
import rs.lib.mp.file.BinaryFileTask
import rs.lib.mp.file.BinaryFileTasks
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase

/**
 * Reads a skeleton file (a FlatBuffers buffer whose root is an armature collection, see
 * [MpFbArmature]) and keeps it in [loadedData]. [params] carries values that the caller attaches
 * for whoever uses the result (e.g. an extra scale).
 */
class ArmatureFileLoadTask(private val locator: ResourceLocator, rootType: String) : TaskBase() {
    var loadedData: Any? = null
        private set
    val params = Params()

    init {
        name = "ArmatureFileLoadTask, type=$rootType, path=${locator.path}"
    }

    fun putFloat(key: String, value: Float) {
        params.putFloat(key, value)
    }

    override fun doInit() {
        add(BinaryFileTasks.create(locator.path))
    }

    override fun doChildFinish(childTask: Task2) {
        if (!childTask.isSuccess) return
        val data = (childTask as BinaryFileTask).data
        try {
            loadedData = MpFbArmature.read(data)
        } catch (e: IndexOutOfBoundsException) {
            errorFinish(RsError(e, "broken skeleton file, path=" + locator.path))
        }
    }

    /** Named values; a missing float reads as 1. */
    class Params {
        private val floats = HashMap<String, Float>()

        fun putFloat(key: String, value: Float) {
            floats[key] = value
        }

        fun getFloat(key: String): Float = floats[key] ?: 1f
    }
}
