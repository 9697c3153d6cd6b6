/*
 * Holds the in-memory showcase model and moves it to and from the options database. It runs at
 * most one load task and one read task at a time. Every public method except deleteShowcaseRecords
 * checks that it is on the main thread, and the database work runs in background tasks. Read
 * results are posted back to the main thread before the model changes. Each finished read or load
 * clears its task field and then dispatches its signal. writeAsync copies the model into entities
 * on the calling thread, and its task then replaces every stored row.
 */
package yo.lib.mp.model.landscape.showcase

import thread.Dispatchers
import time.TimeUtils
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import entities.GroupEntity
import entities.ShowcaseEntity
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.AsyncTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import kotlinx.serialization.SerializationException
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.landscape.LoadShowcaseTask

class LandscapeShowcaseRepository {
    /**
     * Non-null while a load is pending; onLoadTaskFinished clears it, and isShowcaseLoading
     * reports on it.
     */
    private var loadShowcaseTask: LoadShowcaseTask? = null
    private var readShowcaseTask: ReadTask? = null
    @JvmField
    val onReadShowcaseFinished = Signal<Task2>()
    @JvmField
    val onShowcaseLoadFinished = Signal<Task2>()
    /**
     * Replaced with an empty ShowcaseModel when a stored showcase fails to deserialize, so anyone
     * holding the previous instance keeps the old data.
     */
    var showcaseModel = ShowcaseModel()
        private set

    fun deleteShowcaseRecords() {
        Log2.info(LOG_TAG, "deleteShowcaseRecords")
        Dispatchers.checkIsBackgroundThread()
        // Both tables are cleared in one transaction, so neither is left filled while the other is
        // empty.
        MpOptionsDatabaseAccess.db.transaction {
            MpOptionsDatabaseAccess.db.groupQueries.deleteAll()
            MpOptionsDatabaseAccess.db.showcaseQueries.deleteAll()
        }
    }

    fun isShowcaseLoading(): Boolean {
        Dispatchers.checkIsMainThread()
        return loadShowcaseTask != null
    }

    fun readShowcaseDatabase() {
        Dispatchers.checkIsMainThread()

        // Repeat calls during a pending read are ignored; those callers still hear
        // onReadShowcaseFinished when the running read ends.
        if (readShowcaseTask != null) {
            Log2.info(LOG_TAG, "readShowcaseDatabase: already running ...")
            return
        }
        val task = ReadTask(this)
        readShowcaseTask = task
        task.onFinishSignal.addOnceLambda {
            Log2.info("$LOG_TAG::ReadTask", "finished")
            // Cleared before the dispatch, so a listener may call readShowcaseDatabase again
            // without being ignored.
            readShowcaseTask = null
            onReadShowcaseFinished.dispatch(task)
        }
        task.start()
    }

    fun requestLoadShowcaseTask() {
        requestLoadShowcaseTask(false)
    }

    fun writeAsync() {
        Dispatchers.checkIsMainThread()
        // Throws IllegalStateException on an empty group list, so no write task starts.
        check(showcaseModel.groups.isNotEmpty()) {"Showcase with NO groups is going to be saved"}
        if (showcaseModel.groups.isEmpty()) {
            ErrorReporter.Debug.report(IllegalStateException("Showcase with NO groups is going to be saved"))
        }

        // Constructing WriteTask copies the model here on the main thread; only the database
        // writes run in the background.
        WriteTask().start()
    }

    fun writeGroupAsync(group: GroupModel) {
        Dispatchers.checkIsMainThread()
        // Reads group.localModel and showcaseModel.id when the task runs, not at call time, and
        // inserts one group row without deleting the others.
        object : AsyncTask(Clock.backgroundThread()) {
            override fun doRun() {
                Log2.info(LOG_TAG, "writeGroupAsync: doRun")
                val localString = JsonUtils.toJsonString(group.localModel.toJson())
                MpOptionsDatabaseAccess.db.groupQueries.insert(group.groupId, showcaseModel.id, "", localString)
            }
        }.start()
    }

    fun requestLoadShowcaseTask(forceVersionCheck: Boolean) {
        Dispatchers.checkIsMainThread()

        Log2.info(LOG_TAG, "requestShowcaseTask(): forceVersionCheck=$forceVersionCheck")

        val existing = loadShowcaseTask
        // A request made while a load is pending is ignored, including its forceVersionCheck
        // value; the check throws if the stored task is no longer running.
        if (existing != null) {
            check(existing.isRunning()) { "RequestShowcaseTask is not running unexpectedly" }
            return
        }
        val task = LoadShowcaseTask(this)
        task.forceVersionCheck = forceVersionCheck
        loadShowcaseTask = task
        task.onFinishCallback = onLoadTaskFinished
        task.start()
    }

    /**
     * Clears the task before dispatching, so listeners see isShowcaseLoading() as false and can
     * request another load.
     */
    private val onLoadTaskFinished = object : Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            Log2.debug("$LOG_TAG::LoadShowcaseTask: finished")
            loadShowcaseTask = null
            onShowcaseLoadFinished.dispatch(e.task)
        }
    }

    private class ReadTask(
        val host: LandscapeShowcaseRepository
    ) : AsyncTask(Clock.backgroundThread()) {

        override fun doRun() {
            Log2.info("$LOG_TAG::ReadTask", "doRun")

            var showcaseEntity: ShowcaseEntity? = null
            var groupEntities: List<GroupEntity>? = null

            // Only the first showcase row is used, and group rows are read only when that row
            // exists, so groupEntities is non-null whenever showcaseEntity is.
            MpOptionsDatabaseAccess.db.transaction {
                val showcaseList = MpOptionsDatabaseAccess.db.showcaseQueries.selectAll().executeAsList()
                if (showcaseList.isNotEmpty()) {
                    showcaseEntity = showcaseList[0]
                    groupEntities = MpOptionsDatabaseAccess.db.groupQueries.selectAll().executeAsList()
                }
            }

            // The model is only touched on the main thread
            Clock.mainThread().post {
                // With no stored showcase the current model is kept. A SerializationException from
                // stored JSON is reported, and the model is then replaced by an empty one.
                if (showcaseEntity != null) {
                    try {
                        host.showcaseModel.read(checkNotNull(showcaseEntity), checkNotNull(groupEntities))
                    } catch (e: SerializationException) {
                        ErrorReporter.Debug.report(e)
                        Log2.error(e)
                        Log2.info(LOG_TAG, "doRun: resetting current model")
                        host.showcaseModel = ShowcaseModel()
                    }
                }
            }
        }
    }

    /**
     * Inner class, so that init can read the repository's showcaseModel.
     */
    inner class WriteTask : AsyncTask(Clock.backgroundThread()) {

        val showcaseEntity: ShowcaseEntity
        val groupEntities: MutableList<GroupEntity>

        init {
            // Snapshot of the model taken on the calling thread, written out in doRun
            val showcaseModel = showcaseModel

            // checkNotNull makes construction throw on the calling thread if the timestamp can't
            // be formatted, before any database change.
            showcaseEntity = ShowcaseEntity(
                showcaseModel.id,
                checkNotNull(TimeUtils.formatTimestamp(showcaseModel.timestamp)),
                showcaseModel.groupCount,
                0L,
                showcaseModel.versionCheckTimestamp,
                showcaseModel.serverJsonString
            )

            groupEntities = mutableListOf()
            for (groupModel in showcaseModel.groups) {
                // The local state is serialized now, so edits made to a group after writeAsync
                // returns don't reach this write.
                val localString = JsonUtils.toJsonString(groupModel.localModel.toJson())
                groupEntities.add(
                    GroupEntity(
                        0, groupModel.groupId,
                        showcaseModel.id,
                        "", localString
                    )
                )
            }
        }

        override fun doRun() {
            MpOptionsDatabaseAccess.db.transaction {
                val showcaseDao = MpOptionsDatabaseAccess.db.showcaseQueries
                val groupsDao = MpOptionsDatabaseAccess.db.groupQueries
                // Full replace in one transaction: both tables are emptied and refilled, so groups
                // dropped from the model also leave storage.
                showcaseDao.deleteAll()
                groupsDao.deleteAll()
                val e = showcaseEntity
                showcaseDao.insert(
                    e.id, e.timestamp, e.groupCount,
                    0L, e.versionCheckTimestamp, e.serverJson
                )
                for (groupEntity in groupEntities) {
                    groupsDao.insert(
                        groupEntity.groupId,
                        groupEntity.showcaseId, "",
                        groupEntity.localJson
                    )
                }
            }
        }
    }

    companion object {
        private const val LOG_TAG = "LandscapeShowcaseRepository"
    }
}
