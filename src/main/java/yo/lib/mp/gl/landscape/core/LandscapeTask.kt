package yo.lib.mp.gl.landscape.core

import landscape2.LandscapeContext
import platform.Platform
import rs.lib.mp.task.TaskBase

/**
 * A task that makes the landscape of an id for a context; [landscape] is set once it is made.
 */
abstract class LandscapeTask(val context: LandscapeContext, val landscapeId: String) : TaskBase() {
    lateinit var landscape: Landscape

    /**
     * When the load began, for the load time.
     */
    var startMs = 0L
        private set

    override fun doInit() {
        startMs = Platform.timeMs
    }
}
