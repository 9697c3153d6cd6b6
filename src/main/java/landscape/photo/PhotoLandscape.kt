/*
 * Builds and drives the preload chain for a photo landscape identified by a url. After a 2-second
 * delay, addPreloadTasks runs a sub-task that builds the main task on the main thread: an optional
 * deletion of the cached copy, then a manifest load. manifestListener refreshes expiration and
 * server-version checks for remote ids. syncListener then creates glInfo and syncs it, and
 * readyListener installs that info and preloads the night view switcher into the same main task.
 * These callbacks share mainTask, which addPreloadTasks must set before they run and which
 * doDispose cancels.
 */
package landscape.photo

import app.bridge.Analytics
import app.bridge.BuildFlags
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FileEntry
import rs.lib.mp.task.DelayTask
import rs.lib.mp.task.BuilderTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import time.TimeUtils
import yo.lib.mp.gl.landscape.core.DeleteLandscapeTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.RemoteLandscapeInfoTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer

class PhotoLandscape(val landscapeUrl: String?) : Landscape() {
    private lateinit var glInfo: LandscapeInfo
    /**
     * Added as a layer at construction and preloaded only after readyListener runs.
     */
    val subTasks = NightViewSwitcher()
    private var mainTask: TaskBase? = null
    private val manifestListener = object : Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            val task = e.task as LandscapeManifestLoadTask
            // Failed loads and disposed landscapes leave the stored info untouched.
            if (!task.isSuccess) {
                return
            }
            if (isDisposed()) {
                return
            }

            val info = LandscapeInfoCollection.get(task.landscapeId)
            if (info == null) {
                ErrorReporter.Debug.putString("url", landscapeUrl.toString())
                ErrorReporter.Debug.putString("loadTask.getLandscapeId()", task.landscapeId)
                ErrorReporter.Debug.report(IllegalStateException("info is null"))
                return
            }
            val ganymedeId = checkNotNull(info.id)
            // Only remote ids get the expiration update and version check, and only they have
            // their changes saved.
            if (LandscapeInfo.isRemote(ganymedeId)) {
                updateFilesExpiration(info)
                checkServerVersion(info)
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
    }
    private val syncListener = Task2.FinishCallback {
        if (!it.task.isSuccess) {
            return@FinishCallback
        }
        // Set when the builder sub-task succeeds, before the info sync has run.
        isManifestLoaded = true
        glInfo = LandscapeInfo(landscapeUrl.toString())
        val task = glInfo.syncToMainInfo()
        task.onFinishCallback = this.readyListener
        checkNotNull(mainTask).add(task)
    }
    private val readyListener = Task2.FinishCallback {
        if (!it.task.isSuccess) {
            return@FinishCallback
        }

        // Both the landscape and its default view must have manifests at this point, or check
        // throws IllegalStateException.
        check(glInfo.hasManifest)
        check(glInfo.defaultView.hasManifest) { "glInfo.defaultView Manifest missing" }
        setLandscapeInfo(glInfo)
        localPath = glInfo.localPath
        subTasks.preload(checkNotNull(mainTask))
    }
    var isManifestLoaded = false
        private set

    init {
        layers.add(subTasks)
    }

    override fun doDispose() {
        mainTask?.also {
            if (!it.isFinished) {
                it.cancel()
            }
            mainTask = null
        }
        super.doDispose()
    }

    override fun doInit() {
        subTasks.init()
    }

    private fun buildMainTask(): TaskBase {
        Clock.mainThreadController().checkThread()
        val task = TaskBase()
        task.name = "PhotoLandscape.mainTask()"
        val ganymedeId = landscapeUrl.toString()
        val info =
            LandscapeInfoCollection.get(ganymedeId) ?: LandscapeInfo(ganymedeId).also { LandscapeInfoCollection.put(it) }
        // With a cached copy on disk, the deletion is queued ahead of the manifest load and the
        // flag is cleared only if the deletion succeeds; without a cached copy the flag is cleared
        // and saved at once.
        if (info.isRedownloadPending) {
            val localId = LandscapeServer.parseShortId(ganymedeId)
            val cacheStore = FileEntry(LandscapeServer.resolveCachePath(localId))
            if (cacheStore.exists()) {
                val deleteTask = DeleteLandscapeTask(ganymedeId)
                task.add(deleteTask, false, "successive")
                deleteTask.onFinishSignal.add(RedownloadListener(deleteTask, info))
            } else {
                info.isRedownloadPending = false
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
        val subTask: Task2 = LandscapeManifestLoadTask(landscapeUrl.toString())
        subTask.onFinishCallback = manifestListener
        task.add(subTask, false, "successive")
        return task
    }

    private fun checkServerVersion(info: LandscapeInfo) {
        val id = info.id
        var time = TimeUtils.now()
        var lastCheck = info.serverVersionCheckTimestamp
        // The recheck interval is one minute in debug builds and one day otherwise; with a day's
        // 86,400,000 ms, a check made at time t blocks new checks until after t + 86,400,000.
        if (LandscapeInfo.isRemote(id) && (TimeUtils.isUnset(lastCheck) || time > lastCheck + if (BuildFlags.isDebug) 1000L * 60 else 1000L * 60 * 60 * 24)) {
            Log2.log("CheckLandscapeServerVersion for $id")
            Analytics.logEvent("check_photo_server_version", null)
            // The timestamp is stored before the remote task starts, so the next check waits a
            // full interval whatever the result.
            info.serverVersionCheckTimestamp = time
            RemoteLandscapeInfoTask(id).start()
        }
    }

    private fun updateFilesExpiration(info: LandscapeInfo) {
        val lastUsed = info.getFilesExpirationGmt()
        val ganymedeId = info.id
        // Logs "?" when no expiration was recorded yet.
        Log2.log(
            "PhotoLandscape.updateLandscapeFileTimestamp(), id=$ganymedeId, lastUsed=" + (if (TimeUtils.isUnset(lastUsed)) "?" else TimeUtils.format(lastUsed).toString() + " GMT")
        )
        // Files are kept for one week
        info.setFilesExpirationGmt(TimeUtils.now() + 604800000L)
    }

    override fun addPreloadTasks(task: TaskBase) {
        val subTasks = TaskBase()
        // The builder runs buildMainTask on the main thread controller, which buildMainTask itself
        // checks.
        val subTask = BuilderTask(Clock.mainThreadController()) { buildMainTask() }
        subTask.onFinishCallback = syncListener
        subTasks.add(subTask)
        subTasks.name = "PhotoLandscape.myLoadTask, uri=$landscapeUrl"
        subTasks.onStartSignal.add {
            // The container registers itself with the landscape only when it actually starts.
            addTask(subTasks)
        }
        task.add(DelayTask(2000L, subTasks), false, "successive")
        // This name replaces the one set above.
        subTasks.name = "PhotoLandscape.myPreloadTask, uri=$landscapeUrl"
        // Kept so the listeners can add further tasks to it and doDispose can cancel it.
        mainTask = subTasks
    }

    class RedownloadListener(
        private val task: DeleteLandscapeTask,
        private val info: LandscapeInfo
    ) : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            if (!task.isSuccess) {
                return
            }
            info.isRedownloadPending = false
            info.apply()
            LandscapeInfoCollection.apply()
        }
    }

    override fun toString(): String {
        val info = this.info
        // Falls back to the url, and then to the default text, when no manifest name is known.
        if (info == null || info.manifest.name == null) {
            return landscapeUrl
                ?: super.toString()
        }
        return info.manifest.name!!
    }

    companion object
}
