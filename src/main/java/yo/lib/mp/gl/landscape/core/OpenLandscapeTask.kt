/*
 * Rejects any id containing '#' at construction, after recording the id as a debug extra. On init
 * it builds a load task through LandscapeTaskFactory and adds it as a child task. When that child
 * finishes, a cancelled or failed load only clears the reference. A successful load sets the
 * context's reloading flag from forceReload, installs the loaded landscape on the host and applies
 * the landscape manager.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import app.bridge.ErrorReporter
import yo.lib.mp.model.YoModel

/**
 * Loads the landscape with the given id and hands it over to the landscape host.
 */
class OpenLandscapeTask(
    private val landscapeHost: LandscapeHost,
    /**
     * Provides Landscape id to start load
     */
    val landscapeId: String,
) : TaskBase() {
    /**
     * When true, the context is marked as reloading once the load succeeds.
     */
    var forceReload: Boolean = false

    private var landscapeLoadTask: LandscapeTask? = null

    init {
        if (landscapeId.contains("#")) {
            ErrorReporter.Debug.setExtra("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        setName("OpenLandscapeTask, landscapeId=" + landscapeId)
    }

    override fun doInit() {
        val loadTask = LandscapeTaskFactory.create(landscapeHost.context, landscapeId)
        landscapeLoadTask = loadTask
        // The callback is assigned before add, so it is in place however soon the child finishes.
        loadTask.onFinishCallback = finishCallback
        add(loadTask)
    }

    private val finishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val landscapeLoadTask = landscapeLoadTask
            if (landscapeLoadTask == null) {
                val debug = ErrorReporter.Debug
                debug.setExtra("landscapeId", landscapeId)
                debug.reportError(IllegalStateException("landscapeLoadTask is null"))
                return
            }
            if (landscapeLoadTask.isCancelled()) {
                this@OpenLandscapeTask.landscapeLoadTask = null
                return
            }
            // A failed load leaves no landscape to show.
            if (!landscapeLoadTask.isSuccess()) {
                this@OpenLandscapeTask.landscapeLoadTask = null
                return
            }
            val context = landscapeHost.context
            // isSuccess is already known to be true at this point, so reloading simply equals
            // forceReload.
            context.reloading = forceReload && landscapeLoadTask.isSuccess()
            val landscape = landscapeLoadTask.landscape
            landscapeHost.landscape = landscape
            this@OpenLandscapeTask.landscapeLoadTask = null
            YoModel.landscapeManager.apply()
        }
    }
}
