package app.model

import app.weather.landscape.WeatherStage
import landscape2.LandscapeContext
import rs.lib.mp.task.TaskBase
import yo.lib.mp.gl.landscape.core.LandscapeTask
import yo.lib.mp.gl.landscape.core.LandscapeTaskFactory

/**
 * Loads what the window shows first, before its content starts: the landscape of the selected
 * location, in the window's landscape context. The window's screen then attaches the loaded
 * landscape ([getLandscapeLoadTask]) to its landscape host.
 */
open class PreloadTask(val landscapeContext: LandscapeContext, val landscapeId: String) : TaskBase() {
    private var landscapeLoadTask: LandscapeTask? = null

    /**
     * Whether the app was stopped (not visible) while the preload ran; the window starts its
     * content only once the app is started again.
     */
    var isAppStopped = false
        private set

    init {
        setName("PreloadTask, landscapeId=$landscapeId")
    }

    override fun doInit() {
        // The stage's textures first, as the wallpaper loads them: the landscape's sky and weather
        // take those that are there when they are built; the window opens without them on a failure.
        add((landscapeContext.stage as WeatherStage).textures.repoTask, true)
        val task = LandscapeTaskFactory.create(landscapeContext, landscapeId)
        landscapeLoadTask = task
        add(task, false, "successive")
    }

    fun getLandscapeLoadTask(): LandscapeTask = checkNotNull(landscapeLoadTask) { "preload not started" }

    fun onAppStart() {
        isAppStopped = false
    }

    fun onAppStop() {
        isAppStopped = true
    }
}
