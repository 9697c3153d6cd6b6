package engine

import app.layout2.DefaultSkin
import app.weather.landscape.LandscapeAtlasTask
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.Task2

/** The GL engine's app-wide parts. */
class GlEngine private constructor() {
    private val assets = Assets()

    fun getAssets(): Assets = assets

    /** What a GL screen needs before its controls are put on stage: the UI atlas and the skin drawn from it. */
    class Assets {
        /** Loads the assets for the stage of the calling GL thread (the screen's own). */
        fun createLoadTask(): Task2 {
            val stage = checkNotNull(Stage.getInstance())
            val task = LandscapeAtlasTask(stage.renderer)
            task.onFinishSignal.addOnce {
                val atlas = task.atlasTexture ?: return@addOnce
                stage.uiAtlas = atlas
                task.onReady()
                stage.uiManager.controller = DefaultSkin(stage.uiManager)
            }
            return task
        }
    }

    companion object {
        private val instance = GlEngine()

        @JvmStatic
        fun getInstance(): GlEngine = instance
    }
}
