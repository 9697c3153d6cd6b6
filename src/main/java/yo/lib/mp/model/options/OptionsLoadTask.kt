package yo.lib.mp.model.options

import app.json.JsonUtil
import core.Clock
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.task.AsyncTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Reads the stored options JSON on the background thread and gives it to the tree; a subclass may
 * then add migration tasks in [doAfterOptionsRead]. The options count as loaded when all are done.
 */
open class OptionsLoadTask(val options: Options) : TaskBase() {
    /** The stored JSON, null when nothing was stored yet. */
    var json: JsonObject? = null
        protected set

    private val readTask = object : AsyncTask(Clock.backgroundThread()) {
        override fun doRun() {
            val row = MpOptionsDatabaseAccess.db.propertyQueries.get(Options.PROPERTY_KEY).executeAsOneOrNull()
            json = row?.let { JsonUtil.parseObject(it.value) }
        }
    }

    override fun doInit() {
        add(readTask)
    }

    override fun doChildFinish(childTask: Task2) {
        if (childTask !== readTask || !childTask.isSuccess) return
        options.readJson(json)
        doAfterOptionsRead()
    }

    protected open fun doAfterOptionsRead() {
    }

    override fun doFinish(e: TaskEvent) {
        if (isSuccess) options.onLoaded()
    }
}
