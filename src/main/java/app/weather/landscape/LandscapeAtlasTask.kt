package app.weather.landscape

import preload.AndroidWindowPreloadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.TaskBase as TaskOld

/**
 * Atlas task for the wallpaper's UI atlas (the app's xhdpi UI atlas in its raw resources, as the
 * main window loads it).
 */
class LandscapeAtlasTask(private val renderer: MpPixiRenderer) : TaskOld() {
    lateinit var atlasTask: TextureAtlasLoadTask
        private set
    var resolutionLevel: Int = 0

    /**
     * The stage has taken the atlas: it owns it from now on, so the load task must not dispose it
     * with itself.
     */
    fun onReady() {
        atlasTask.spriteTree = null
    }

    /**
     * Reading this before doInit throws, since atlasTask is set only there.
     */
    val atlasTexture: TextureAtlas?
        get() = if (atlasTask.isSuccess) atlasTask.spriteTree else null

    override fun doInit() {
        // Holds the level actually loaded: the one atlas there is, xhdpi, serves every screen.
        resolutionLevel = 3
        atlasTask = TextureAtlasLoadTask(renderer, AndroidWindowPreloadTask.UI_ATLAS_PATH, 4)
        add(atlasTask)
    }
}
