/*
 * Loads one landscape by id as a task. It first syncs the landscape info to the main info. If that
 * succeeds, it builds the landscape from the context's effects map, attaches it and queues its
 * preload task as a child. At finish it logs the load time of an attached landscape, and disposes
 * that landscape if the task was cancelled.
 */
package yo.lib.mp.gl.landscape.core

import landscape2.LandscapeContext
import core.Log
import platform.Platform
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeClassLoadTask(context: LandscapeContext, landscapeId: String) : LandscapeTask(context, landscapeId) {
    private lateinit var glInfo: LandscapeInfo
    private var loaded = false

    init {
        name = "LandscapeClassLoadTask, landscapeId=$landscapeId"
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (loaded) {
            // The time is logged in seconds: a finish 2500 ms after startMs logs 2.5 sec.
            Log.info("\"" + checkNotNull(landscape.getLandscapeInfo()).manifest.name + "\" landscape load time: " + ((Platform.timeMs - startMs)) / 1000f + " sec")
        }
        if (isCancelled && loaded) landscape.dispose()
    }

    override fun doInit() {
        super.doInit()
        glInfo = LandscapeInfo(landscapeId)
        val syncTask = glInfo.syncToMainInfo()
        syncTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (!syncTask.isSuccess()) return
                var create = context.getEffects().map.get(landscapeId)
                if (create == null) {
                    Log.warning("landscape not found, id=$landscapeId")
                    // An id missing from the effects map falls back to the village entry, which
                    // must exist.
                    create = checkNotNull(context.getEffects().map.get("com.yowindow.village"))
                }

                landscape = checkNotNull(create()) as Landscape
                    // Returning early leaves loaded false, so doFinish neither logs a time nor
                    // disposes this landscape.
                    if (landscape.isDisposed) return
                    if (context.renderer.isDisposed) return
                    check(glInfo.views.size != 0)
                    landscape.attach(context, glInfo)
                    loaded = true
                val preloadTask = landscape.createPreloadTask()
                add(preloadTask, false)
            }
        }
        add(syncTask, false)
    }

}
