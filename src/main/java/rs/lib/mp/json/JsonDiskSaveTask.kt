/*
 * Serializes the given JSON when the task initializes and writes that text to path through a child
 * file-write task.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.file.FileTasks
import rs.lib.mp.task.TaskBase

/**
 * A task to save json on the disk.
 */
abstract class JsonDiskSaveTask(val path: String, private var json: JsonObject) : TaskBase() {

    init {
        name = "JsonDiskSaveTask, path=$path"
    }

    override fun doInit() {
        val data = JsonUtils.stringify(json)
        add(FileTasks.createFileWriteTask(path, data))
    }

    override fun toString(): String = super.toString() + ", path=" + path
}
